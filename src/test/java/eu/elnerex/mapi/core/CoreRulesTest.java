/*
 * Pins core rules by example: the workstation id length limit, what counts as a valid amount, how
 * wire text maps to result states and request types, what the result factories copy or set
 * themselves, how the error multicaster fans out, and which private data elements survive XML
 * reading. Each test builds its input inline, with two helpers at the end for EUR payments and
 * error-recording delegates.
 */
package eu.elnerex.mapi.core;

import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.api.response.result.privateData.PrivateDataResponse;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.core.payment.ErrorDelegateMulticaster;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.payment.PaymentResultConvertible;
import eu.elnerex.mapi.core.payment.ValidationException;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.XmlSerializer;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CoreRulesTest {

    private static final Currency EUR = Currency.getInstance("EUR");

    @Test
    void workstationIdOfSixteenCharactersPassesAndSeventeenIsRefused() throws ValidationException {
        // Sixteen characters is the longest id accepted and seventeen the shortest refused, so the
        // two calls mark the boundary exactly.
        Workstation.validateWorkstationId(ExternalTerminal.builder().workstationId("1234567890123456").build());
        ValidationException refused = assertThrows(ValidationException.class, () ->
                Workstation.validateWorkstationId(ExternalTerminal.builder().workstationId("12345678901234567").build()));
        assertEquals(MAPIError.WORKSTATION_ID_INVALID, refused.errorCode());
        // An empty id falls back to DEFAULT_ID, while a non-empty one is returned unchanged.
        assertEquals(Workstation.DEFAULT_ID, Workstation.id(""));
        assertEquals("till-1", Workstation.id("till-1"));
    }

    @Test
    void amountMustBePresentAndAboveZero() {
        // A payment with no amount at all counts as invalid, as do zero and a negative cent; a
        // single cent is the smallest value shown to pass.
        assertTrue(Payment.builder().build().hasInvalidAmount());
        assertTrue(payment(BigDecimal.ZERO).hasInvalidAmount());
        assertTrue(payment(new BigDecimal("-0.01")).hasInvalidAmount());
        assertFalse(payment(new BigDecimal("0.01")).hasInvalidAmount());
    }

    @Test
    void wireValuesMapToConstantsAndUnknownTextIsTolerated() {
        assertEquals(ResultState.SUCCESS, ResultState.from("Success"));
        assertEquals(ResultState.ABORTED, ResultState.from("Aborted"));
        // TimedOut and null both come back as UNKNOWN rather than raising an exception.
        assertEquals(ResultState.UNKNOWN, ResultState.from("TimedOut"));
        assertEquals(ResultState.UNKNOWN, ResultState.from(null));
        // toString gives the wire spelling, not the constant name.
        assertEquals("Failure", ResultState.FAILURE.toString());
        // The wire text CardPreAuthorisation maps to a constant spelled with a z, so the lookup
        // goes by text and not by constant name.
        assertEquals(Optional.of(RequestType.CARD_PREAUTHORIZATION), RequestType.findByValue("CardPreAuthorisation"));
        assertEquals(Optional.empty(), RequestType.findByValue("cardpayment"));
    }

    @Test
    void paymentResultFactoriesCopyTheResponse() {
        // The overall result is SUCCESS while the original result is Failure, so each factory
        // below shows which of the two it copies into the state.
        PaymentResultConvertible response = new PaymentResultConvertible() {
            public ResultState overallResult() { return ResultState.SUCCESS; }
            public String stan() { return "000042"; }
            public BigDecimal amount() { return new BigDecimal("12.50"); }
            public Currency currency() { return EUR; }
            public String cardCircuit() { return "VISA"; }
            public String originalResult() { return "Failure"; }
            public String originalRequestId() { return "77"; }
            public RequestType requestType() { return RequestType.REPEAT_LAST_MESSAGE; }
        };
        PaymentResult success = PaymentResult.success(response);
        assertEquals(ResultState.SUCCESS, success.state());
        assertEquals("000042", success.paymentSTAN());
        // Amount and currency are combined into one Money and compared by value.
        assertEquals(new Money(new BigDecimal("12.50"), EUR), success.amount());
        assertEquals("VISA", success.card().card());

        PaymentResult previous = PaymentResult.previousPaymentSuccess(response);
        // previousPaymentSuccess takes its state from originalResult, giving FAILURE despite the
        // SUCCESS overall result, and its request id from originalRequestId.
        assertEquals(ResultState.FAILURE, previous.state());
        assertEquals("77", previous.requestId());
        assertEquals(RequestType.REPEAT_LAST_MESSAGE, previous.requestType());

        PaymentResult failure = PaymentResult.failure("E1", "declined");
        assertEquals(ResultState.FAILURE, failure.state());
        assertNull(failure.amount());
    }

    @Test
    void administrationResultFactoriesSetTheirOwnState() {
        PaymentResult payment = PaymentResult.failure(ResultState.ABORTED);
        PaymentAdministrationResult<PaymentResult> success = PaymentAdministrationResult.success(payment, RequestType.LOGIN);
        // The administration result is SUCCESS even though the wrapped payment was ABORTED:
        // success sets its own state and keeps the very same payment instance.
        assertEquals(ResultState.SUCCESS, success.state());
        assertSame(payment, success.result());
        assertEquals(RequestType.LOGIN, success.requestType());

        PaymentAdministrationResult<PaymentResult> failure = PaymentAdministrationResult.failure(payment);
        assertEquals(ResultState.FAILURE, failure.state());
        // failure sets FAILURE, and its error code "Aborted" matches the wrapped payment's ABORTED
        // state.
        assertEquals("Aborted", failure.errorCode());
    }

    @Test
    void multicasterHandsEveryErrorInBothFormsToEachDelegate() {
        List<Object> first = new ArrayList<>();
        List<Object> second = new ArrayList<>();
        Error error = new Error(MAPIError.RESPONSE_TIMEOUT);
        ErrorDelegateMulticaster multicaster = new ErrorDelegateMulticaster(recorder(first), recorder(second));
        multicaster.onError(MAPIError.RESPONSE_TIMEOUT);
        multicaster.onError(error);
        // Both overloads reach each delegate in call order, and the second delegate sees exactly
        // what the first does.
        assertEquals(List.of(MAPIError.RESPONSE_TIMEOUT, error), first);
        assertEquals(first, second);
    }

    @Test
    void privateDataKeepsEveryElementAndOnlyReceiptLines() throws Exception {
        PrivateDataResponse read = XmlSerializer.instance().deserialize("<PrivateData>"
                + "<Output OutDeviceTarget=\"PrinterReceipt\"><TextLine>customer</TextLine></Output>"
                + "<Output OutDeviceTarget=\"CashierDisplay\"><TextLine>display</TextLine></Output>"
                + "<AgeVerification><VerificationResult>OK</VerificationResult><AgeLevel>18</AgeLevel></AgeVerification>"
                + "<PartialApproval>true</PartialApproval><NFCData/><QRCode>qr</QRCode></PrivateData>", PrivateDataResponse.class);
        // Only the PrinterReceipt output lands in customerReceipt; the CashierDisplay line is
        // dropped while the other elements are still read.
        assertEquals(List.of("customer"), read.customerReceipt());
        // AgeLevel text 18 is read as an int, and PartialApproval text true as a boolean.
        assertEquals(18, read.ageVerification().ageLevel());
        assertTrue(read.partialApproval());
        // An empty NFCData element gives null rather than an empty object.
        assertNull(read.nfcData());
        assertEquals("qr", read.qrCode());
        // NFCData without its UID as the last element
        assertNull(XmlSerializer.instance().deserialize("<PrivateData><NFCData/></PrivateData>", PrivateDataResponse.class).nfcData());
    }

    private static Payment payment(BigDecimal value) {
        // Every test payment is a SALE in EUR, so only the value varies.
        return Payment.builder().type(Payment.Type.SALE).amount(new Money(value, EUR)).build();
    }

    private static ErrorDelegate recorder(List<Object> seen) {
        // Both overloads append to the same list, so the order of mixed calls is kept.
        return new ErrorDelegate() {
            public void onError(Error error) { seen.add(error); }
            public void onError(MAPIError error) { seen.add(error); }
        };
    }
}

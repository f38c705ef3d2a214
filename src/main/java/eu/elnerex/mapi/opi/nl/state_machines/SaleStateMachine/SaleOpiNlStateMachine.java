/*
 * Builds the card-payment request for a sale and turns the terminal's card service response into a
 * payment result. getServiceRequest copies the payment's optional fields from the context into POS
 * data and private data, then assembles a CardServiceRequest of type CARD_PAYMENT. After the
 * terminal answers, convertServiceResponseToSuccessResult builds card and payment details through
 * PaymentCardHelper, logs the sale as completed and returns the Result. Failure responses go
 * through that same conversion. The signature and identification flags are read from the
 * response's authorisation part and fall back to false.
 */
package eu.elnerex.mapi.opi.nl.state_machines.SaleStateMachine;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.TransactionDeclineInformation;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.Id;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;
import eu.elnerex.mapi.opi.nl.domain.PaymentCard;
import eu.elnerex.mapi.opi.nl.domain.PaymentDetails;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.property_resolver.PropertyExpression;
import eu.elnerex.mapi.opi.nl.property_resolver.PropertyResolver;
import eu.elnerex.mapi.opi.nl.state_machines.AbstractOpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.OpiNlStateMachineContext;
import eu.elnerex.mapi.opi.nl.state_machines.PaymentCardHelper;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.DeviceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.RequestCardCircuitCollection;
import eu.elnerex.mapi.opi.nl.transfer_objects.TotalAmount;

import hidden.org.apache.commons.lang3.ObjectUtils;
import hidden.org.apache.commons.lang3.StringUtils;

import java.util.stream.Collectors;

public class SaleOpiNlStateMachine extends AbstractOpiNlStateMachine<SaleOpiNlStateMachine, CardServiceResponse> {
    /**
     * One helper per machine, used only when converting a response into payment and card details.
     */
    private final PaymentCardHelper paymentCardHelper = new PaymentCardHelper();

    /**
     * Optional shift number, set only through Builder.shiftNumber; while it is null, no shift
     * number is written to the POS data.
     */
    private Integer shiftNumber;

    @Override
    protected boolean includeEaaData() {
        // Sale requests turn on the EAA data flag of the base class; the abort machines don't
        // override this method, so they keep the base default.
        return true;
    }

    @Override
    protected AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {
        // Precondition: the context must hold a payment with an amount, because both are
        // dereferenced before any null check.
        Payment payment = context.payment();
        Money money = payment.amount();
        // Optional private-data fields are added to this builder below, and it is built once when
        // the request is assembled.
        PrivateData.PrivateDataBuilder privateDataBuilder = context().privateData();
        CardServiceRequest.CardServiceRequestBuilder<?, ?> cardServiceRequestBuilder = CardServiceRequest.builder();

        // The shift number is sent as a decimal string, so 7 becomes "7".
        if (shiftNumber != null) { context.posData().shiftNumber(String.valueOf(shiftNumber)); }

        // Each optional field is copied only when it is present, so absent values leave the POS
        // data and private data untouched.
        if (payment != null && !ObjectUtils.isEmpty(payment.acquirerDiscretionaryData())) {
            context.posData().acquirerDiscretionaryData(payment.acquirerDiscretionaryData());
        }
        if (payment.approvalCode() != null) {
            context.posData().approvalCode(payment.approvalCode());
        }
        if (ObjectUtils.isNotEmpty(payment.eReceiptAdditionalTextRequests())) {
            privateDataBuilder.eReceiptAdditionalText(payment.eReceiptAdditionalTextRequests());
        }
        if (ObjectUtils.isNotEmpty(payment.germanEichrecht())) {
            privateDataBuilder.germanEichrecht(payment.germanEichrecht());
        }
        if (context.terminal() != null && ObjectUtils.isNotEmpty(context().terminal().terminalDisplayText())) {
            privateDataBuilder.terminalDisplayText(context().terminal().terminalDisplayText());
        }
        if (StringUtils.isNotEmpty(payment.posTimestamp())) {
            context.posData().posTimeStamp(payment.posTimestamp());
        }
        if (!ObjectUtils.isEmpty(payment.token())) {
            context.posData().token(payment.token());
        }
        // An explicit list of card circuits wins over the raw collection. Its enum values become
        // strings through toString and are collected into an unmodifiable list. If both are empty,
        // no circuit collection is set at all.
        if (payment.cardCircuitCollectionRequest() != null) {
            if (!ObjectUtils.isEmpty(payment.cardCircuitCollectionRequest().cardCircuits())) {
                    cardServiceRequestBuilder.requestCardCircuitCollection(new RequestCardCircuitCollection(payment.cardCircuitCollectionRequest()
                            .cardCircuits()
                            .stream()
                            .map(Enum::toString)
                            .collect(Collectors.toUnmodifiableList())));
            } else if (!ObjectUtils.isEmpty(payment.cardCircuitCollectionRequest().cardCircuitCollection())) {
                cardServiceRequestBuilder.requestCardCircuitCollection(new RequestCardCircuitCollection(payment.cardCircuitCollectionRequest().cardCircuitCollection()));
            }
        }
        if (!ObjectUtils.isEmpty(payment.myCCVShopLocationId())) {
            context.posData().myCCVShopLocationID(payment.myCCVShopLocationId());
        }
        // Unlike the fields above, the merchant reference is always copied, even when it is null.
        context.posData().merchantReference(payment.merchantReference());

        // The caller's request id is used only when it is non-empty; null or "" makes Id.generate
        // supply one. The amount is sent with the currency's ISO code, for example EUR.
        return cardServiceRequestBuilder
                .requestType(RequestType.CARD_PAYMENT.value())
                .totalAmount(new TotalAmount(money.currency().getCurrencyCode(), money.value()))
                .requestId(payment.requestId() != null && payment.requestId().length() > 0 ? payment.requestId() : Id.generate())
                .workstationId(context().workstationId())
                .privateData(privateDataBuilder.build())
                .referenceNumber(payment.referenceNumber())
                .posData(context.posData())
                .build();
    }

    @Override
    public void processDeliveryBoxOutput() {
        // The device request is captured now, so the callback answers the request that was current
        // when delivery was asked for, even if it runs later.
        DeviceRequest deferredRequest = context().deviceRequest();
        // The delegate reports whether goods or services were delivered, and the deferred request
        // is answered with the success or the failure handling.
        this.context().delegate().onDeliverGoodsOrServices(successfulDelivery -> answering(deferredRequest, () -> {
            if (successfulDelivery) {
                handleSuccessDeviceResponse();
            } else {
                handleFailureDeviceResponse();
            }
        }));
    }

    @Override
    protected void handleReturningResult() {
        // The card UID is passed to the delegate only when the response carries flexo data.
        if (context().serviceResponse().flexo() != null) {
            context().delegate().cardUID(getCardUIDFromCardServiceResponse(context().serviceResponse()));
        }

        // The base handling runs after the card UID has been handed over, so the delegate already
        // has it when the result comes back.
        super.handleReturningResult();
    }

    @Override
    protected Class<CardServiceResponse> getServiceResponseClass() {
        return CardServiceResponse.class;
    }

    @Override
    protected boolean requestCustomerSignature(CardServiceResponse serviceResponse) {
        // If the resolver yields no value for the chained authorisation flag, false is used; the
        // two methods below follow the same pattern.
        return PropertyResolver.resolve(new PropertyExpression<Boolean>() {
            @Override
            public Boolean execute() {
                return serviceResponse.tender().authorisationResponse().requestCustomerSignature();
            }
        }).orElse(false);
    }

    @Override
    protected boolean requestMerchantSignature(CardServiceResponse serviceResponse) {
        return PropertyResolver.resolve(new PropertyExpression<Boolean>() {
            @Override
            public Boolean execute() {
                return serviceResponse.tender().authorisationResponse().requestMerchantSignature();
            }
        }).orElse(false);
    }

    @Override
    protected boolean requestCustomerIdentification(CardServiceResponse serviceResponse) {
        return PropertyResolver.resolve(new PropertyExpression<Boolean>() {
            @Override
            public Boolean execute() {
                return serviceResponse.tender().authorisationResponse().requestCustomerIdentification();
            }
        }).orElse(false);
    }

    @Override
    protected Result convertServiceResponseToSuccessResult(CardServiceResponse serviceResponse) {
        // The card part is built first because it is embedded in the payment details.
        PaymentCard.PaymentCardBuilder paymentCardBuilder = PaymentCard.builder();
        paymentCardHelper.convertCardCircuit(serviceResponse, paymentCardBuilder);
        paymentCardHelper.convertMaskedCardNumber(serviceResponse, paymentCardBuilder);

        PaymentDetails.PaymentDetailsBuilder paymentDetailsBuilder = PaymentDetails
                .builder()
                .paymentCard(paymentCardBuilder.build())
                .requestId(serviceResponse.requestId())
                .workstationId(serviceResponse.workstationId());

        // Each helper call copies one field of the response into the details builder.
        paymentCardHelper.convertStan(serviceResponse, paymentDetailsBuilder);
        paymentCardHelper.convertTerminalId(serviceResponse, paymentDetailsBuilder);
        paymentCardHelper.convertCurrency(serviceResponse, paymentDetailsBuilder);
        paymentCardHelper.convertAmount(serviceResponse, paymentDetailsBuilder);
        paymentCardHelper.convertTimeStamp(serviceResponse, paymentDetailsBuilder);
        paymentCardHelper.convertApprovalCode(serviceResponse, paymentDetailsBuilder);
        paymentCardHelper.convertAcquirerBatch(serviceResponse, paymentDetailsBuilder);
        paymentCardHelper.convertToken(serviceResponse, paymentDetailsBuilder);
        paymentCardHelper.convertCardToken(serviceResponse, paymentDetailsBuilder);
        paymentCardHelper.convertHostCorrelationID(serviceResponse, paymentDetailsBuilder);
        paymentCardHelper.convertPosCorrelationID(serviceResponse, paymentDetailsBuilder);

        // This log entry is also written for failed sales, because the failure conversion
        // delegates here; the context must hold a terminal for the protocol value.
        ElkLogger.instance().log(
                LogRequest.builder()
                        .transaction_type("sale")
                        .protocol(context().terminal().terminalType().toString())
                        .transaction_result(serviceResponse.overallResultType().value())
                        .transaction_status(LogStatus.COMPLETED)
                        .type(LogType.TRANSACTION)
                        .build());

        return Result.builder()
                .initialiseAsPaymentResult(paymentDetailsBuilder.build())
                .withState(serviceResponse.overallResultType().value())
                .withTransactionDeclineInformation(serviceResponse.diagnosis() != null
                        ? new TransactionDeclineInformation(serviceResponse.diagnosis().module(), serviceResponse.diagnosis().hostDeclineReason(), serviceResponse.diagnosis().terminalDeclineReason())
                        : null
                )
                .withRequestType(serviceResponse.requestType())
                .build();
    }

    @Override
    protected Result convertServiceResponseToFailureResult(CardServiceResponse serviceResponse) {
        // Declined or failed sales still produce a full payment result, with their state taken
        // from the overall result.
        return convertServiceResponseToSuccessResult(serviceResponse);
    }

    /**
     * Each builder creates a fresh machine through createConstruction, and shiftNumber writes
     * straight into that instance.
     */
    public static class Builder extends AbstractOpiNlStateMachine.AbstractPaymentFlowBuilder<SaleOpiNlStateMachine, SaleOpiNlStateMachine.Builder, CardServiceResponse> {

        @Override
        protected SaleOpiNlStateMachine createConstruction() {
            return new SaleOpiNlStateMachine();
        }

        public SaleOpiNlStateMachine.Builder shiftNumber(Integer shiftNumber) {
            this.construction.shiftNumber = shiftNumber;
            return this;
        }
    }
}

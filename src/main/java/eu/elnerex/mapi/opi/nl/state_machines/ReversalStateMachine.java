/*
 * Reverses an earlier card payment. It copies the optional fields of the context's payment onto
 * the shared POS data, wraps them in a PAYMENT_REVERSAL card service request, and turns the
 * terminal's CardServiceResponse into a payment Result. Success and failure responses go through
 * one conversion. That conversion logs a completed "void" transaction and attaches decline
 * information only when the response carries a diagnosis. A merchant signature is the only prompt
 * that can be requested, and new instances come from the nested Builder.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.TransactionDeclineInformation;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.Id;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.nl.domain.PaymentDetails;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.property_resolver.PropertyExpression;
import eu.elnerex.mapi.opi.nl.property_resolver.PropertyResolver;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.TotalAmount;

import hidden.org.apache.commons.lang3.ObjectUtils;
import hidden.org.apache.commons.lang3.StringUtils;

public class ReversalStateMachine extends AbstractOpiNlStateMachine<ReversalStateMachine, CardServiceResponse> {

    @Override
    protected boolean includeEaaData() {
        return true;
    }

    @Override
    protected AbstractServiceRequest getServiceRequest(final OpiNlStateMachineContext context) {
        // Each optional field is copied only when present, so null or empty values leave whatever
        // the shared POS data already holds. These calls mutate context.posData(), which is then
        // attached to the request below, so they must run before the builder.
        final Payment payment = context.payment();
        if (StringUtils.isNotEmpty(payment.approvalCode())) {
            context.posData().approvalCode(payment.approvalCode());
        }
        if (StringUtils.isNotEmpty(payment.posTimestamp())) {
            context.posData().posTimeStamp(payment.posTimestamp());
        }
        // Passes the original transaction's request type as its wire value, so the terminal knows
        // which kind of transaction is being reversed.
        if(payment.originalTransactionRequestType() != null) {
            context.posData().relatedRequestType(payment.originalTransactionRequestType().value());
        }
        if(StringUtils.isNotEmpty(payment.token())){
            context.posData().token(payment.token());
        }
        if(StringUtils.isNotEmpty(payment.merchantReference())){
            context.posData().merchantReference(payment.merchantReference());
        }
        // ObjectUtils.isEmpty counts null as empty, as well as empty strings, collections, maps,
        // arrays and empty Optionals, so any of these skips the field.
        if(!ObjectUtils.isEmpty(payment.myCCVShopLocationId())){
            context.posData().myCCVShopLocationID(payment.myCCVShopLocationId());
        }
        // The payment's request id is reused only when it is non-null and non-empty; an empty
        // string gets a freshly generated id, just like null.
        final CardServiceRequest.CardServiceRequestBuilder builder = CardServiceRequest.builder()
                .requestType(RequestType.PAYMENT_REVERSAL.value())
                .requestId(payment.requestId() != null && !payment.requestId().isEmpty() ? payment.requestId(): Id.generate())
                .workstationId(context.workstationId())
                .posData(context.posData());
        // With no amount, the request carries no total amount. Otherwise the total is built from
        // the currency's code and the raw amount value.
        if (payment.amount() != null) {
            builder.totalAmount(new TotalAmount(
                    payment.amount().currency().getCurrencyCode(),
                    payment.amount().value()));
        }
        return builder.build();
    }

    @Override
    protected Class<CardServiceResponse> getServiceResponseClass() {
        return CardServiceResponse.class;
    }

    @Override
    protected boolean requestCustomerSignature(final CardServiceResponse serviceResponse) {
        return false;
    }

    @Override
    protected boolean requestMerchantSignature(final CardServiceResponse serviceResponse) {
        // The expression walks tender, then authorisation response, then the flag. If the resolver
        // returns an empty result, the merchant signature is not requested (false).
        return PropertyResolver.resolve(new PropertyExpression<Boolean>() {
            @Override
            public Boolean execute() {
                return serviceResponse.tender().authorisationResponse().requestMerchantSignature();
            }
        }).orElse(Boolean.FALSE);
    }

    @Override
    protected boolean requestCustomerIdentification(final CardServiceResponse serviceResponse) {
        return false;
    }


    @Override
    protected Result convertServiceResponseToSuccessResult(final CardServiceResponse serviceResponse) {
        // The log entry is written with status COMPLETED before the result is built, and the
        // failure path also comes through here.
        ElkLogger.instance().log(LogRequest.builder().transaction_type("void")
                .protocol(context().terminal().terminalType().toString())
                .transaction_result(serviceResponse.overallResultType().value())
                .transaction_status(LogStatus.COMPLETED)
                .type(LogType.TRANSACTION)
                .build());
        return Result.builder()
                .initialiseAsPaymentResult(PaymentDetails.fromCardServiceResponse(serviceResponse))
                .withRequestType(serviceResponse.requestType())
                .withState(serviceResponse.overallResultType().value())
                .withTransactionDeclineInformation((serviceResponse.diagnosis()!=null)? new TransactionDeclineInformation(serviceResponse.diagnosis().module(),
                        serviceResponse.diagnosis().hostDeclineReason(),
                        serviceResponse.diagnosis().terminalDeclineReason()): null)
                .build();
    }

    @Override
    protected Result convertServiceResponseToFailureResult(final CardServiceResponse serviceResponse) {
        // Failures reuse the success conversion, so a declined reversal still yields payment
        // details, state and decline information.
        return convertServiceResponseToSuccessResult(serviceResponse);
    }

    /**
     * Supplies a fresh ReversalStateMachine through createConstruction to the payment-flow
     * builder, which configures it before use.
     */
    public static class Builder extends AbstractPaymentFlowBuilder<ReversalStateMachine, Builder, CardServiceResponse> {

        @Override
        protected ReversalStateMachine createConstruction() {
            return new ReversalStateMachine();
        }
    }
}

package eu.elnerex.mapi.opi.api.payment.request;

import lombok.experimental.SuperBuilder;

/**
 * A financial advice as the OPI payment API takes it.
 */
@SuperBuilder
public class FinancialAdviceRequest extends eu.elnerex.mapi.core.api.request.FinancialAdviceRequest {
}

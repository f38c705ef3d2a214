/*
 * Enumerates request kinds, each with a fixed string value. toString() returns that value and
 * findByValue() maps it back to a constant.
 */
package eu.elnerex.mapi.core;

import java.util.Optional;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
public enum RequestType {

  CARD_PAYMENT("CardPayment"),
  PAYMENT_REFUND("PaymentRefund"),
  PAYMENT_REVERSAL("PaymentReversal"),
  CARD_PREAUTHORIZATION("CardPreAuthorisation"),
  CARD_EXTENDED_PREAUTHORIZATION("ExtendedCardPreAuthorisation"),
  FINANCIAL_ADVICE("CardFinancialAdvice"),
  EXTENDED_FINANCIAL_ADVICE("ExtendedCardFinancialAdvice"),
  TICKET_REPRINT("TicketReprint"),
  REPEAT_LAST_MESSAGE("RepeatLastMessage"),
  LOGIN("Login"),
  ABORT_REQUEST("AbortRequest"),
  RECONCILIATION_WITH_CLOSURE("ReconciliationWithClosure"),
  PARTIAL_RECONCILIATION_WITH_CLOSURE("PartialReconciliationWithClosure"),
  TICKET_REPRINT_RECONCILIATION_WITH_CLOSURE("TicketReprintReconciliationWithClosure"),
  RECONCILIATION("Reconciliation"),
  INITIALISATION("Initialisation"),
  CARD_READ("CardRead"),
  STATUS_QUERY("StatusQuery"),
  OUTPUT("Output"),
  ADMINISTRATION("Administration"),
  INPUT("Input"),
  SERVICE_MENU("ServiceMenu"),
  DISPENSER("Dispenser"),
  DIAGNOSIS("Diagnosis"),
  EMV_DIAGNOSIS("EmvDiagnosis"),
  CONFIGURATION_DIAGNOSIS("ConfigurationDiagnosis"),
  GET_STATUS("GetStatus"),
  START_MENU("StartMenu"),
  CARD_DETECTION("CardDetection"),
  CARD_VALIDATION("CardValidation"),
  /**
   * Shares the value "CardPreAuthorisation" with CARD_PREAUTHORIZATION. In the same way,
   * CARD_FINANCIAL_ADVICE shares "CardFinancialAdvice" with FINANCIAL_ADVICE. findByValue returns
   * the first match in declaration order, so those strings always resolve to the earlier
   * constants.
   */
  CARD_PRE_AUTHORISATION("CardPreAuthorisation"),
  CARD_FINANCIAL_ADVICE("CardFinancialAdvice"),
  CARD_RESERVATION("CardReservation"),
  CARD_PAYMENT_AFTER_RESERVATION("CardPaymentAfterReservation"),
  GET_CARD_CIRCUITS("GetCardCircuits"),
  AUTHORISATION_BY_VOICE("AuthorisationByVoice"),
  ONLINE_AGENT("OnlineAgent"),
  FACTORY_RESET("FactoryReset"),
  CHECK_PASSWORD("CheckPassword"),
  ELME_VERSION_INFO("ElmeVersionInfo"),
  GIFT_CARD_BALANCE("CardBalanceQuery"),
  GIFT_CARD_ACTIVATION("ActivateCard"),
  MENU("Menu"),
  ACCOUNT_STATUS_QUERY("AccountStatusQuery"),
  ACTIVATE_CARD_READER("ActivateCardReader"),
  BATCH_TOTAL("BatchTotal"),
  EXTENDED_PRE_AUTHORISATION("ExtendedPreAuthorisation"),
  LINE_DIAGNOSIS("LineDiagnosis"),
  SEND_OFFLINE_TRANSACTIONS("SendOfflineTransactions"),
  STORE_VALUE_IN_CARD("StoreValueInCard"),
  TIP("Tip"),
  /**
   * The value uses a lower-case d, "Closeday". findByValue compares with case-sensitive equals, so
   * "CloseDay" finds nothing.
   */
  CLOSE_DAY("Closeday"),
  ACTIVATE_TERMINAL("ActivateTerminal"),
  STARTUP("Startup"),
  ACCOUNT_VERIFICATION("AccountVerification"),
  EVENT("Event"),
  SHOW_SALES("ShowSales"),
  ELME_EXECUTE_CRON_JOBS("ElmeExecuteCronJobs"),
  SUSPEND("Suspend"),
  SETUP_TERMINAL("SetupTerminal"),
  GET_SETUP_STATUS("GetSetupStatus");

  private final String value;

  RequestType(String value) {
    this.value = value;
  }

  /**
   * Scans values() in declaration order and returns the first constant whose value equals the
   * argument exactly. With no match it returns Optional.empty(); a null argument also gets empty,
   * since value().equals(null) is false. Unlike valueOf, it takes the value, e.g. "CardPayment",
   * not the name "CARD_PAYMENT".
   */
  public static Optional<RequestType> findByValue(String value) {
    for (RequestType requestType : values()) {
      if (requestType.value().equals(value)) {
        return Optional.of(requestType);
      }
    }
    return Optional.empty();
  }

  /**
   * Returns the value instead of the constant name, so string concatenation or logging shows
   * "CardPayment" for CARD_PAYMENT.
   */
  @Override
  public String toString() {
    return this.value;
  }
}

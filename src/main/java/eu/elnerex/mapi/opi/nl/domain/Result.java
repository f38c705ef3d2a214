package eu.elnerex.mapi.opi.nl.domain;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.TransactionDeclineInformation;
import eu.elnerex.mapi.core.api.request.Flexo;
import eu.elnerex.mapi.core.api.request.TokenItem;
import eu.elnerex.mapi.core.api.response.ProcessState;
import eu.elnerex.mapi.core.api.response.SetupStatusResultState;
import eu.elnerex.mapi.core.api.response.TransactionOverview;
import eu.elnerex.mapi.core.api.response.result.DisplayResponse;
import eu.elnerex.mapi.core.api.response.result.OpenPreAuthorisation;
import eu.elnerex.mapi.core.api.response.result.TerminalConfiguration;
import eu.elnerex.mapi.core.api.response.result.TrackingToken;
import eu.elnerex.mapi.core.api.response.result.TunnelResponse;
import eu.elnerex.mapi.core.payment.AuthorisationResponse;
import eu.elnerex.mapi.core.payment.CardCircuits;
import eu.elnerex.mapi.core.payment.FlexoParameter;
import eu.elnerex.mapi.core.payment.preAuthorisation.PreAuthReferenceRequest;

import java.math.BigInteger;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * <strong>L'objet Result est utilisé pour conserver la réponse du
 * terminal.</strong> <br>
 * <br>
 * Il peut être initialisé comme résultat de paiement ou comme résultat d'administration,
 * par exemple avec le résultat d'un paiement précédent ou un aperçu des transactions. <br>
 */
@Builder
@Getter
@Accessors(fluent = true)
public class Result {

	/**
	 * État de la correspondance en cours.
	 */
	private String state;

	/**
	 * Type de résultat : paiement ou administration.
	 */
	private ResultType resultType;

	/**
	 * Identifiant du terminal.
	 */
	private String terminalId;

	/**
	 * Détails du paiement.
	 */
	private PaymentDetails paymentDetails;

	/**
	 * Résultat du paiement précédent, utilisé pour un résultat d'administration.
	 */
	private Result lastPaymentResult;

	/**
	 * Aperçu des transactions effectuées, utilisé pour un résultat d'administration.
	 */
	private TransactionOverview transactionOverview;

	/**
	 * Configuration du terminal.
	 *
	 * @see TerminalConfiguration
	 */
	private TerminalConfiguration terminalConfiguration;

	/**
	 * Liste de préautorisation ouverte
	 */
	private List<OpenPreAuthorisation> openPreAuthorisations;

	/**
	 * Liste des circuits de carte.
	 */
	private List<CardCircuits> cardCircuits;

	/**
	 * Si la requête de paiement a été refusée, ce champ peut donner un indice sur la raison du
	 * refus.
	 */
	private TransactionDeclineInformation transactionDeclineInformation;

	/**
	 * Jeton de suivi encapsulé dans un objet <i>TrackingToken</i>.
	 *
	 * @see TrackingToken
	 */
	private TrackingToken trackingToken;

	/**
	 * Réponse d'affichage.
	 */
	private DisplayResponse displayResponse;

	/**
	 * Réponse d'autorisation du paiement.
	 */
	private AuthorisationResponse authorisationResponse;

	/**
	 * Code de langue de la carte.
	 */
	private String cardLanguageCode;

	/**
	 * Conteneur pour une erreur potentielle qui peut se produire pendant la correspondance.
	 */
	private MAPIError error;

	/**
	 * Liste des paramètres Flexo.
	 */
	private List<FlexoParameter> flexoParameters;

	/**
	 * Réponse au type de correspondance de <i>Tunnel</i>.
	 */
	private TunnelResponse tunnelResponse;

	/**
	 * Identifiant de la requête correspondante.
	 */
	private String requestId;

	/**
	 * Has no with-method here; set it through the generated tokenItem(...) builder method.
	 */
	private TokenItem tokenItem;

	/**
	 * Réponse au type de correspondance de <i>Flexo</i>.
	 */
	private Flexo flexoResponse;

	/**
	 * Référence de préautorisation.
	 *
	 * @see PreAuthReferenceRequest
	 */
	private PreAuthReferenceRequest preAuthReference;

	/**
	 * Type de requête en cours d'exécution.
	 */
	private RequestType requestType;

	/**
	 * URL de challenge à ouvrir par l'utilisateur.
	 */
	private String challengeUrl;

	/**
	 * Identifiant de suivi.
	 */
	private BigInteger trackingId;

	/**
	 * État du processus lors d'une correspondance.
	 */
	private ProcessState processState;

	/**
	 * État résultant de la configuration initiale.
	 */
	private SetupStatusResultState setupStatusResultState;

	/**
	 * Lombok adds these methods to the builder it generates for Result, so they write its fields
	 * directly and sit beside the generated fluent setters such as state(...). Each call
	 * overwrites the earlier value; nothing is checked until build().
	 */
	public static class ResultBuilder {

		/**
		 * Sets the type and the payment details together. Payload fields set earlier are kept, so
		 * calling an administration initialiser afterwards yields ADMINISTRATION with
		 * paymentDetails still set.
		 */
		public ResultBuilder initialiseAsPaymentResult(PaymentDetails paymentDetails) {
			resultType = ResultType.PAYMENT;
			this.paymentDetails = paymentDetails;
			return this;
		}

		/**
		 * Only the type is set; paymentDetails stays null unless set through paymentDetails(...).
		 */
		public ResultBuilder initialiseAsPaymentResult() {
			resultType = ResultType.PAYMENT;
			return this;
		}

		/**
		 * The three one-argument overloads all take reference types, so a bare null argument does
		 * not compile; cast it to pick one.
		 */
		public ResultBuilder initialiseAsAdministrationResult(Result lastPaymentResult) {
			resultType = ResultType.ADMINISTRATION;
			this.lastPaymentResult = lastPaymentResult;
			return this;
		}

		public ResultBuilder initialiseAsAdministrationResult(TransactionOverview transactionOverview) {
			resultType = ResultType.ADMINISTRATION;
			this.transactionOverview = transactionOverview;
			return this;
		}

		public ResultBuilder initialiseAsAdministrationResult(List<CardCircuits> cardCircuits) {
			resultType = ResultType.ADMINISTRATION;
			this.cardCircuits = cardCircuits;
			return this;
		}

		/**
		 * Only the type is set; lastPaymentResult, transactionOverview and cardCircuits stay as
		 * they were, null by default.
		 */
		public ResultBuilder initialiseAsAdministrationResult() {
			resultType = ResultType.ADMINISTRATION;
			return this;
		}

		public ResultBuilder withState(String state) {
			this.state = state;
			return this;
		}

		public ResultBuilder withRequestType(RequestType requestType) {
			this.requestType = requestType;
			return this;
		}

		public ResultBuilder withTrackingToken(TrackingToken trackingToken) {
			this.trackingToken = trackingToken;
			return this;
		}

		public ResultBuilder withDisplayResponse(DisplayResponse displayResponse) {
			this.displayResponse = displayResponse;
			return this;
		}

		public ResultBuilder withFlexoResponse(Flexo flexoResponse) {
			this.flexoResponse = flexoResponse;
			return this;
		}

		/**
		 * Unlike the other with-methods, this name drops the Response suffix of its field.
		 */
		public ResultBuilder withTunnel(TunnelResponse tunnelResponse) {
			this.tunnelResponse = tunnelResponse;
			return this;
		}

		public ResultBuilder withTransactionDeclineInformation(TransactionDeclineInformation transactionDeclineInformation) {
			this.transactionDeclineInformation = transactionDeclineInformation;
			return this;
		}

		/**
		 * The list reference is stored as given, so later changes to it show in the built Result.
		 */
		public ResultBuilder withOpenPreAuthorisations(List<OpenPreAuthorisation> openPreAuthorisations) {
			this.openPreAuthorisations = openPreAuthorisations;
			return this;
		}
	}

}

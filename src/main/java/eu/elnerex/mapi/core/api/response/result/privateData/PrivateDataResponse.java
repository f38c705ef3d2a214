package eu.elnerex.mapi.core.api.response.result.privateData;

import eu.elnerex.mapi.core.api.response.result.AgeVerification;
import eu.elnerex.mapi.core.api.response.result.NFCData;
import eu.elnerex.mapi.core.api.response.result.privateData.convert.PrivateDataResponseConverter;

import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.Root;
import hidden.org.simpleframework.xml.convert.Convert;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 *
 * A Model Object representing the generic PrivateData group
 *
 */
@Root(name = "PrivateData")
@Getter
@Setter
@Accessors(fluent = true)
@Convert(PrivateDataResponseConverter.class)
@NoArgsConstructor
public class PrivateDataResponse {

	/**
	 * Fields are filled by PrivateDataResponseConverter. When the PrivateData text contains "=",
	 * only keyValue is set and every other field stays null.
	 */
	@Element(name = "HashData", required = false)
	private String hashData;

	/**
	 * Data previously sent by the POI to the Compatible Protocol Payment
	 * application as part of the MessageReference or Inputcommand. Used by the
	 * Merchant Host application for authentication purpose.
	 */
	@Element(name = "CardHolderAuthentication", required = false)
	private String cardHolderAuthentication;

	/**
	 * EMV Card holder Verification Method data
	 */
	@Element(name = "EMVCustomerReceiptData", required = false)
	private String emvCustomerReceiptData;

	/**
	 * Container for additional information in case of non-card transactions
	 */
	@Element(name = "NFCData", required = false)
	private NFCData nfcData;

	/**
	 * Representation of a QRCode (e.g. for digital receipts) as string sequence
	 * E.g. for display on POI
	 */
	@Element(name = "QRCode", required = false)
	private String qrCode;

	/**
	 * Additional information to be used in digital receipts (URL only to be
	 * shown until expiration date)
	 */
	@Element(name = "DigitalReceiptURLExpirationDate", required = false)
	private String digitalReceiptUrlExpirationDate;

	/**
	 * Response information related to age verification
	 */
	@Element(name = "AgeVerification", required = false)
	private AgeVerification ageVerification;

	/**
	 * Flag to check if the provided amount exceeded the payment balance
	 */
	@Element(name = "PartialApproval", required = false)
	private Boolean partialApproval;
	
	
	// raw value of the PrivateData node when it contains "=", kept for further parsing
	private String keyValue;
	
	// list of string containing lines for the receipt, containing all elements with DeviceTarget = PrinterReceipt
	private List<String> customerReceipt;
	
	// list of string containing lines for the receipt, containing all elements with DeviceTarget = Printer
	private List<String> merchantReceipt;
	
	
	/**
	 * add a text line to the customer receipt
	 */
	public void addCustomerReceiptLine(String textLine) {
		// Lines are dropped while customerReceipt is null. The converter creates the list only
		// when it meets an Output element whose OutDeviceTarget is PrinterReceipt.
		if (customerReceipt != null) {
			customerReceipt.add(textLine);
		}
	}
	
	/**
	 * add a text line to the merchant receipt
	 */
	public void addMerchantReceiptLine(String textLine) {
		// Lines are dropped while merchantReceipt is null. The converter creates the list only on
		// an Output element whose OutDeviceTarget is Printer.
		if (merchantReceipt != null) {
			merchantReceipt.add(textLine);
		}
	}
		
	/**
	 * gets the cardUID from the NFCData/UID object
	 */
	public String cardUID() {
		// Returns null when no NFCData was read. The converter sets NFCData only together with a
		// UID value.
		if (nfcData != null) {
			return nfcData.UID;
		}
		return null;
	}
}

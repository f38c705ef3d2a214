package eu.elnerex.mapi.core.api.response.result.privateData.convert;

import eu.elnerex.mapi.core.api.response.result.AgeVerification;
import eu.elnerex.mapi.core.api.response.result.DeviceTarget;
import eu.elnerex.mapi.core.api.response.result.NFCData;
import eu.elnerex.mapi.core.api.response.result.privateData.PrivateDataResponse;

import hidden.org.simpleframework.xml.convert.Converter;
import hidden.org.simpleframework.xml.stream.InputNode;
import hidden.org.simpleframework.xml.stream.OutputNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A custom Converter for use with the {@link Convert} annotation in the
 * {@link PrivateDataResponse} model object as some CCVendor implementations
 * differ from the MAPI standard. In this implementation if the Node has a value
 * it is provided as String in the key value field for further parsing, in the
 * other way if this part is implemented like the MAPI standard the parsing is
 * done as usual.
 */

public class PrivateDataResponseConverter implements Converter<PrivateDataResponse> {

	/**
	 * Names are compared case-sensitively here, unlike the equalsIgnoreCase checks in read. A
	 * child spelled "agelevel" would end the age verification block.
	 */
	private final List<String> ageVerificationNodes = List.of("VerificationResult", "AgeLevel", "MSAM_CardNumber",
			"MSAM_ExpiryDate", "MSAM_ActivationDate", "MSAM_AgeCheckSupported", "MSAM_SupportedAgeLevel");

	@Override
	public PrivateDataResponse read(InputNode node) throws Exception {
		// Elements that are absent leave their fields null. The receipt lists also stay null
		// unless a matching Output element was seen.
		var privateDataResponse = new PrivateDataResponse();
		
		// helper value for parsing the output elements
		DeviceTarget outDeviceTarget = null;
		
		String nodeValue = node.getValue();
		// if value contains "=" it can not be a hashdata tag, use as fall back
		// and save the value for further parsing.
		if (nodeValue != null && nodeValue.contains("=")) {
			// The text is kept unparsed, and no child elements are read in this case.
			privateDataResponse.keyValue(nodeValue);
		} else {
			// getNext walks the PrivateData children in document order and returns null after the
			// last one.
			InputNode next = node.getNext();
			while (next != null) {
				// iterate and match on all possible elements
                if (next.getName().equalsIgnoreCase("HashData")) {
                    privateDataResponse.hashData(next.getValue());
                } else if (next.getName().equalsIgnoreCase("CardHolderAuthentication")) {
                    privateDataResponse.cardHolderAuthentication(next.getValue());
                } else if (next.getName().equalsIgnoreCase("EMVCustomerReceiptData")) {
                    privateDataResponse.emvCustomerReceiptData(next.getValue());
                } else if (next.getName().equalsIgnoreCase("NFCData")) {
                	// assuming UID is always first element after NFCData element
                	next = node.getNext();
                	// The UID is taken only from the element read right after NFCData. If the
                	// names do not match, nfcData stays null and that element is matched by this
                	// loop like any other.
                	if (next == null || !next.getName().equalsIgnoreCase("UID")) {
                		continue;
                	}
                	privateDataResponse.nfcData(new NFCData(next.getValue()));
                } else if (next.getName().equalsIgnoreCase("Output") && next.getAttribute("OutDeviceTarget").getValue().equalsIgnoreCase("PrinterReceipt")) {
                	// as multiple elements with output text can be in the response we switch on "Output" elements with OutputDeviceTarget printerReceipt
                	// this switch is active until another Output element is found, e.g. OutputDeviceTarget = "Printer"
                	// the value of this can help with parsing the content of this part
                	outDeviceTarget = DeviceTarget.PRINTER_RECEIPT;
                	// Each new PrinterReceipt Output replaces the list. Lines gathered under an
                	// earlier PrinterReceipt Output are dropped.
                	privateDataResponse.customerReceipt(new ArrayList<String>());
                } else if (next.getName().equalsIgnoreCase("Output") && next.getAttribute("OutDeviceTarget").getValue().equalsIgnoreCase("Printer")) {
                	// as multiple elements with output text can be in the response we switch on "Output" elements with OutputDeviceTarget "Printer"
                	// this switch is active until another Output element is found, e.g. OutputDeviceTarget = "PrinterReceipt"
                	// the value of this can help with parsing the content of this part
                	outDeviceTarget = DeviceTarget.PRINTER;
                	// Each new Printer Output replaces the list. Lines gathered under an earlier
                	// Printer Output are dropped.
                	privateDataResponse.merchantReceipt(new ArrayList<String>());
                } else if (next.getName().equalsIgnoreCase("Output")) {
                	// An Output for any other device ends the receipt before it, so its text lines
                	// are ignored.
                	outDeviceTarget = null;
                } else if (next.getName().equalsIgnoreCase("TextLine")) {
                	// if we had the above preceding element with PrinterReceipt it is the customer receipt, when it was Printer it is the merchant receipt.
                	// in all other cases it will be ignored
                	
                	if (DeviceTarget.PRINTER_RECEIPT.equals(outDeviceTarget)) {
                		// TextLine elements that come before any receipt Output element are
                		// ignored, because outDeviceTarget is still null.
                		privateDataResponse.addCustomerReceiptLine(next.getValue());
                	} else if (DeviceTarget.PRINTER.equals(outDeviceTarget)) {
                		privateDataResponse.addMerchantReceiptLine(next.getValue());
                	}
                } else if (next.getName().equalsIgnoreCase("QRCode")) {
                    privateDataResponse.qrCode(next.getValue());
                } else if (next.getName().equalsIgnoreCase("DigitalReceiptURLExpirationDate")) {
                    privateDataResponse.digitalReceiptUrlExpirationDate(next.getValue());
                } else if (next.getName().equalsIgnoreCase("AgeVerification")) {
                    // The outer node is passed so the age verification children are read from the
                    // same child stream.
                    privateDataResponse.ageVerification(createAgeVerification(next, node));
                } else if (next.getName().equalsIgnoreCase("PartialApproval")) {
                	String value = next.getValue();
					// A missing value gives false rather than null. After trimming, only "true" in
					// any letter case gives true.
					privateDataResponse.partialApproval(value != null && Boolean.parseBoolean(value.trim()));
                }

                next = node.getNext();
            }
		}

		return privateDataResponse;
	}

	/**
	 * creates a {@link AgeVerification} instance based on the
	 * {@link InputNode} parse the following values till a node is encountered
	 * that is not an age verification element
	 * 
	 * @param node       {@link InputNode} where the new object model object is
	 *                   retrieved
	 * @param outterNode {@link InputNode} object used to read the following nodes
	 * @return {@link AgeVerification}
	 * @throws Exception
	 */
	private AgeVerification createAgeVerification(InputNode node, InputNode outterNode) throws Exception {
		// This moves to the first element after AgeVerification.
		node = node.getNext();

		AgeVerification.AgeVerificationBuilder ageVerificationBuilder = AgeVerification.builder();
		// Reading stops at the end of the stream or at the first name that is not in
		// ageVerificationNodes.
		while (node != null && ageVerificationNodes.contains(node.getName())) {
			switch (node.getName()) {
			case "VerificationResult":
				ageVerificationBuilder.verificationResult(node.getValue());
				node = nextAgeVerificationNode(outterNode);
				break;
			case "AgeLevel":
				// A value that is not numeric throws NumberFormatException, which makes the whole
				// read fail.
				ageVerificationBuilder.ageLevel(Integer.parseInt(node.getValue()));
				node = nextAgeVerificationNode(outterNode);
				break;
			case "MSAM_CardNumber":
				ageVerificationBuilder.cardNumber(node.getValue());
				node = nextAgeVerificationNode(outterNode);
				break;
			case "MSAM_ExpiryDate":
				ageVerificationBuilder.expiryDate(node.getValue());
				node = nextAgeVerificationNode(outterNode);
				break;
			case "MSAM_ActivationDate":
				ageVerificationBuilder.activationDate(node.getValue());
				node = nextAgeVerificationNode(outterNode);
				break;
			case "MSAM_AgeCheckSupported":
				// Any text other than "true" in any letter case, or a missing value, gives false.
				ageVerificationBuilder.ageCheckSupported(Boolean.parseBoolean(node.getValue()));
				node = nextAgeVerificationNode(outterNode);
				break;
			case "MSAM_SupportedAgeLevel":
				ageVerificationBuilder.supportedAgeLevels(node.getValue());
				node = nextAgeVerificationNode(outterNode);
				break;
			}
		}

		return ageVerificationBuilder.build();
	}

	/**
	 * Reads the next element only when it is an age verification element. Any other element is
	 * left unread, so the loop in read still matches it.
	 */
	private InputNode nextAgeVerificationNode(InputNode outterNode) throws Exception {
		for (String name : ageVerificationNodes) {
			InputNode next = outterNode.getNext(name);
			if (next != null) {
				return next;
			}
		}
		return null;
	}

	/**
	 * Nothing is written, so serialising a PrivateDataResponse emits none of its fields.
	 */
	@Override
	public void write(OutputNode node, PrivateDataResponse value) throws Exception {
		// responses are only read, nothing is written
	}

}

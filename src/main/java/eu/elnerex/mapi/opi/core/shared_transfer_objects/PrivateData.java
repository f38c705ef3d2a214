/*
 * Carries optional extension data for a request or response, such as a token, a pre-authorisation
 * reference, e-receipt texts, terminal display windows and audio settings. It is annotated for
 * both JAXB and Simple XML, so either mapper can read or write it as the same XML elements.
 * Instances come from the Lombok builder, whose hand-written methods turn core API request types
 * into the nested XML types, or from the no-argument constructor when a mapper fills the fields.
 * Fluent getters read the data back, and preAuthReferenceRequest converts the stored reference
 * into the core request type.
 */
package eu.elnerex.mapi.opi.core.shared_transfer_objects;

import eu.elnerex.mapi.core.api.request.TokenItem;
import eu.elnerex.mapi.core.api.response.result.DeviceTarget;
import eu.elnerex.mapi.core.payment.GermanEichrecht;
import eu.elnerex.mapi.core.payment.eReceipt.EReceiptAdditionalTextRequest;
import eu.elnerex.mapi.core.payment.preAuthorisation.PreAuthReferenceRequest;
import eu.elnerex.mapi.core.terminal.TerminalDisplayText;
import eu.elnerex.mapi.opi.core.preAuthorisation.PreAuthReference;
import eu.elnerex.mapi.opi.nl.transfer_objects.AdditionalText;
import eu.elnerex.mapi.opi.nl.transfer_objects.AdditionalTextType;
import eu.elnerex.mapi.opi.nl.transfer_objects.EReceiptAdditionalText;
import eu.elnerex.mapi.opi.nl.transfer_objects.EReceiptDeviceTarget;
import eu.elnerex.mapi.opi.nl.transfer_objects.LocalNetworkData;
import eu.elnerex.mapi.opi.nl.transfer_objects.MinimumDeliveryAmount;
import eu.elnerex.mapi.opi.nl.transfer_objects.Tunnel;
import eu.elnerex.mapi.opi.nl.transfer_objects.Window;
import eu.elnerex.mapi.opi.nl.transfer_objects.WindowResponse;
import eu.elnerex.mapi.opi.nl.util.MinimumDeliveryAmountConverter;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.apache.commons.lang3.ObjectUtils;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.ElementList;
import hidden.org.simpleframework.xml.convert.Convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Because an explicit all-arguments constructor exists, Lombok's builder calls it from build()
 * instead of generating its own.
 */
@Builder
@Getter
@Accessors(fluent = true)
public class PrivateData {

  @XmlAttribute
  @Attribute(name = "type", required = false)
  private String type;
  @XmlElement
  @Element(name = "TokenItem", required = false)
  private TokenItem tokenItem;
  @XmlElement
  @Element(name = "Silent", required = false)
  private String silent;
  /**
   * The custom converter is a Simple XML annotation, so it controls how this value is written only
   * under Simple XML, not JAXB.
   */
  @XmlElement
  @Element(name = "MinimumDeliveryAmount", required = false)
  @Convert(value = MinimumDeliveryAmountConverter.class)
  private MinimumDeliveryAmount minimumDeliveryAmount;
  @XmlElement
  @Element(name = "PreAuthReference", required = false)
  private PreAuthReference preAuthReference;
  @XmlElement
  @Element(name = "Environment", required = false)
  private String environment;
  /**
   * Inline means each entry is written as a sibling AdditionalText element with no wrapping list
   * element; both germanEichrecht and eReceiptAdditionalText on the builder append to this list.
   */
  @XmlElement
  @ElementList(inline = true, required = false, entry = "AdditionalText")
  private List<EReceiptAdditionalText> additionalText;
  /**
   * Filled by the builder's terminalDisplayText method or the generated window setter, with each
   * Window written inline as a sibling element.
   */
  @XmlElement
  @ElementList(inline = true, entry = "Window", required = false)
  private List<Window> window;
  @XmlElement
  @Element(name = "Tunnel", required = false)
  private Tunnel tunnel;
  @XmlElement
  @Element(name = "WindowResponse", required = false)
  private WindowResponse windowResponse;
  @XmlElement
  @Element(name = "ReasonCode", required = false)
  private String reasonCode;
  @XmlElement
  @Element(name = "CardToken", required = false)
  private String cardToken;
  @XmlElement
  @Element(name = "CardTokenChecksum", required = false)
  private String cardTokenChecksum;
  @XmlElement
  @Element(name = "MerchantEmailAddress", required = false)
  private String merchantEmailAddress;
  @XmlElement
  @Element(name = "CustomerEmailAddress", required = false)
  private String customerEmailAddress;
  @XmlElement
  @Element(name = "TerminalID", required = false)
  private String terminalID;
  @XmlElement
  @Element(name = "DisplayOrientation", required = false)
  private String displayOrientation;
  @XmlElement
  @Element(name = "LocalNetworkData", required = false)
  private LocalNetworkData localNetworkData;

  @XmlElement
  @Element(name = "AudioDevice", required = false)
  private String audioDevice;
  @XmlElement
  @Element(name = "AudioVolume", required = false)
  private Integer audioVolume;
  /**
   * Builder.Default makes build() pass true when the builder never set this flag; unlike the other
   * fields it carries only the Simple XML annotation.
   */
  @Builder.Default
  @Element(name = "SendTimedOutForUncertainResult", required = false)
  private Boolean sendTimedOutForUncertainResult = true;

  /**
   * The builder calls this constructor with arguments in field declaration order, so adding,
   * removing or reordering a field means updating this parameter list to match.
   */
  public PrivateData(String type, TokenItem tokenItem, String silent,
                     MinimumDeliveryAmount minimumDeliveryAmount, PreAuthReference preAuthReference,
                     String environment, List<EReceiptAdditionalText> additionalText,
                     List<Window> window, Tunnel tunnel, WindowResponse windowResponse,
                     String reasonCode, String cardToken, String cardTokenChecksum,
                     String merchantEmailAddress, String customerEmailAddress,
                     String terminalID, String displayOrientation,
                     LocalNetworkData localNetworkData, String audioDevice, Integer audioVolume,
                     Boolean sendTimedOutForUncertainResult) {
    this.type = type;
    this.tokenItem = tokenItem;
    this.silent = silent;
    this.minimumDeliveryAmount = minimumDeliveryAmount;
    this.preAuthReference = preAuthReference;
    this.environment = environment;
    this.additionalText = additionalText;
    this.window = window;
    this.tunnel = tunnel;
    this.windowResponse = windowResponse;
    this.reasonCode = reasonCode;
    this.cardToken = cardToken;
    this.cardTokenChecksum = cardTokenChecksum;
    this.merchantEmailAddress = merchantEmailAddress;
    this.customerEmailAddress = customerEmailAddress;
    this.terminalID = terminalID;
    this.displayOrientation = displayOrientation;
    this.localNetworkData = localNetworkData;
    this.audioDevice = audioDevice;
    this.audioVolume = audioVolume;
    this.sendTimedOutForUncertainResult = sendTimedOutForUncertainResult;
  }

  /**
   * ObjectUtils.isEmpty is true for a null reference, so a missing reference yields an empty
   * Optional instead of a request built from nulls.
   */
  public Optional<PreAuthReferenceRequest> preAuthReferenceRequest() {
    if (ObjectUtils.isEmpty(preAuthReference)) {
      return Optional.empty();
    }
    // Copies the version and authorisation reference into the core request type.
    return Optional.of(new PreAuthReferenceRequest(preAuthReference.version(), preAuthReference.authReference()));
  }

  /**
   * Fields other than the flag stay null until a mapper sets them or the audio setters below are
   * called.
   */
  public PrivateData() {
    // Same default as the builder uses when the value is not set
    this.sendTimedOutForUncertainResult = true;
  }

  /**
   * Mutates this instance in place and returns it so calls can be chained; together with the
   * generated fluent getter this forms an overloaded getter/setter pair.
   */
  public PrivateData audioVolume(Integer audioVolume) {
    this.audioVolume = audioVolume;
    return this;
  }

  /**
   * Same chaining pattern as audioVolume; apart from the no-argument constructor, these two
   * setters are the only way to change a built instance.
   */
  public PrivateData audioDevice(String audioDevice) {
    this.audioDevice = audioDevice;
    return this;
  }


  /**
   * Lombok adds the generated setters and build() to this class; the methods here sit beside them.
   * This one overloads the generated minimumDeliveryAmount setter.
   */
  public static class PrivateDataBuilder {

    public PrivateDataBuilder minimumDeliveryAmount(String currency,
                                                    BigDecimal value) {
      // Wraps the currency and value as given; nothing here checks them.
      this.minimumDeliveryAmount = new MinimumDeliveryAmount(currency, value);
      return this;
    }

    /**
     * Even with a null argument the additional-text list is initialised, so the built object holds
     * an empty list rather than null. A non-null value adds one OCMF entry for the e-receipt
     * server holding two texts, the public key then the signed meter value.
     */
    public PrivateDataBuilder germanEichrecht(GermanEichrecht germanEichrecht) {
      initialiseAdditionalText();
      if (ObjectUtils.isNotEmpty(germanEichrecht)) {
        List<AdditionalText> additionalText = new ArrayList<>();
        additionalText.add(new AdditionalText(germanEichrecht.publicKey(),
                                              AdditionalTextType.PUBLIC_KEY.description()));
        additionalText.add(new AdditionalText(germanEichrecht.signedMeterValue(),
                                              AdditionalTextType.SIGNED_METER_VALUE.description()));
        // Appends rather than replaces. For example, calling germanEichrecht and then
        // eReceiptAdditionalText with two requests leaves three entries, the OCMF entry first.
        this.additionalText.add(
                EReceiptAdditionalText.builder()
                                      .text(additionalText)
                                      .type("OCMF")
                                      .deviceTarget(new EReceiptDeviceTarget(DeviceTarget.E_RECEIPT_SERVER, "1"))
                                      .processingStep("GermanEichrecht")
                                      .build());
      }
      return this;
    }

    /**
     * Each request becomes one Information entry for the e-receipt server. A request with texts A
     * and B gives one entry holding two AdditionalText items whose descriptions are null, and the
     * processing step comes from that request's placement value.
     */
    public PrivateDataBuilder eReceiptAdditionalText(List<EReceiptAdditionalTextRequest> eReceiptAdditionalTextRequests) {
      initialiseAdditionalText();
      if (ObjectUtils.isNotEmpty(eReceiptAdditionalTextRequests)) {
        additionalText.addAll(eReceiptAdditionalTextRequests.stream()
                                        .map(eReceiptAdditionalTextRequest ->
                                                     EReceiptAdditionalText.builder()
                                                                           .text(eReceiptAdditionalTextRequest.text()
                                                                                         .stream()
                                                                                         .map(text -> new AdditionalText(text, null))
                                                                                         .collect(Collectors.toList()))
                                                                           .type("Information")
                                                                           .deviceTarget(new EReceiptDeviceTarget(DeviceTarget.E_RECEIPT_SERVER, "1"))
                                                                           .processingStep(eReceiptAdditionalTextRequest.eReceiptTextPlacement().value)
                                                                           .build())
                                        .collect(Collectors.toList()));
      }
      return this;
    }

    /**
     * Converts each display text into a Window named by its window's description. This calls the
     * generated window setter, so it replaces any earlier window list. A null or empty input
     * leaves the window list untouched, unlike the additional-text methods.
     */
    public PrivateDataBuilder terminalDisplayText(List<TerminalDisplayText> terminalDisplayTexts) {
      if (ObjectUtils.isNotEmpty(terminalDisplayTexts)) {
        this.window(terminalDisplayTexts.stream()
                                        .map(terminalDisplayText -> Window.builder()
                                                                          .targetWindow(terminalDisplayText.terminalDisplayTextWindow()
                                                                                                           .description())
                                                                          .displayLines(terminalDisplayText.displayLines())
                                                                          .build())
                                        .collect(Collectors.toList()));
      }
      return this;
    }

    /**
     * Treats null and empty alike and swaps either for a new ArrayList. A non-empty list is kept,
     * so repeated appending calls add up instead of discarding earlier entries.
     */
    private void initialiseAdditionalText() {
      if (ObjectUtils.isEmpty(this.additionalText)) {
        this.additionalText = new ArrayList<>();
      }
    }


  }
}

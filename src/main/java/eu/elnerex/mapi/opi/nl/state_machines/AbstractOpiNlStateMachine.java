/*
 * Runs one OPI NL exchange with a payment terminal as a state machine. After start it registers
 * for incoming bytes, copies the workstation id into the context, and writes the subclass's
 * service request as XML. Each incoming message is decoded and handled in one of two ways. A
 * device request (display, audio, printer, journal or cashier input) is answered with a device
 * response. Any other message is matched by request id and parsed as the service response, which
 * leads to receipt printing, optional identification and signature prompts, and a result passed to
 * the delegate before stopping. The context carries the state shared between steps, and the
 * builders must supply the XML mapper, communication delegate and flow delegate before start.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.Callback;
import eu.elnerex.mapi.core.CashierInputCallback;
import eu.elnerex.mapi.core.InputCallback;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.request.Param;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.core.payment.AudioOutput;
import eu.elnerex.mapi.core.payment.CashierInput;
import eu.elnerex.mapi.core.payment.CommandRequest;
import eu.elnerex.mapi.core.payment.DisplayTextRequest;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.MainTextRequest;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.TextlineFormatting;
import eu.elnerex.mapi.core.payment.receipt.Barcode;
import eu.elnerex.mapi.core.payment.receipt.Logo;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.LanguageCode;
import eu.elnerex.mapi.core.virtual_socket.OpiCommunicationDelegate;
import eu.elnerex.mapi.opi.core.util.AbstractBuilder;
import eu.elnerex.mapi.opi.core.util.OpiMessageAnalyzer;
import eu.elnerex.mapi.opi.nl.domain.Delegate;
import eu.elnerex.mapi.opi.nl.domain.LogLevel;
import eu.elnerex.mapi.opi.nl.domain.Logger;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.payment.OpiConnectionManager;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.Command;
import eu.elnerex.mapi.opi.nl.transfer_objects.DeviceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.DeviceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.EReceipt;
import eu.elnerex.mapi.opi.nl.transfer_objects.OutDeviceTargetType;
import eu.elnerex.mapi.opi.nl.transfer_objects.OutResultType;
import eu.elnerex.mapi.opi.nl.transfer_objects.Output;
import eu.elnerex.mapi.opi.nl.transfer_objects.OverallResultType;
import eu.elnerex.mapi.opi.nl.transfer_objects.PosData;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.TextLine;
import eu.elnerex.mapi.opi.nl.util.EaaModeMapper;
import eu.elnerex.mapi.opi.nl.util.IllegalXmlCharacterStripper;
import eu.elnerex.mapi.opi.nl.util.Workstation;
import eu.elnerex.mapi.opi.nl.xml.SimpleXmlMapper;

import hidden.org.apache.commons.lang3.ObjectUtils;

import lombok.Getter;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import static eu.elnerex.mapi.opi.core.util.UsefulMethods.notNull;
import static eu.elnerex.mapi.opi.nl.domain.LogLevel.DEBUG;
import static eu.elnerex.mapi.opi.nl.domain.LogLevel.TRACE;
import static eu.elnerex.mapi.opi.nl.state_machines.OpiNlStateMachineStateType.*;

/**
 * Base state machine for OPI NL flows. It:
 * - registers a listener on the communication delegate to receive terminal messages
 * - sends the service request and handles device requests, device responses and the service response
 * - asks for customer identification and signatures when the subclass requires them
 * - switches to the STOPPING_STATE_MACHINE state after returning the result
 *
 * Concrete subclasses provide the service request, the service response class and the result conversion.
 */
public abstract class AbstractOpiNlStateMachine<
	     S extends AbstractOpiNlStateMachine<S, R>, 
         R extends AbstractResponse
		>
			extends AbstractContextStateMachine<
				OpiNlStateMachineStateType, 
				S, 
				OpiNlStateMachineContext<R>
			> {

	/**
	 * Works on decoded message text to tell device requests apart, read request ids and extract
	 * e-journal XML, ahead of or instead of mapping the text to objects.
	 */
	private final OpiMessageAnalyzer opiMessageAnalyzer = new OpiMessageAnalyzer();
	
	/**
	 * Used both to encode every outgoing XML message and to decode incoming bytes, so one setting
	 * governs both directions; defaults to UTF-8 and can be replaced through the builder.
	 */
	@Getter
	protected Charset characterEncoding = Charset.forName("UTF-8");

	/**
	 * Defaults to the value from Workstation.id() and can be replaced by the builder; copied into
	 * the context in DETERMINING_WORKSTATION_ID and written into service, abort and output device
	 * responses.
	 */
	@Getter
	private String workstationId = Workstation.id();

	
	/**
	 * Has no default: one of the builder's xmlMapper methods must set it before start, since every
	 * send and every parse goes through it.
	 */
	@Getter
	protected SimpleXmlMapper xmlMapper;

	/**
	 * May stay null, in which case log drops every message.
	 */
	@Getter
	private Logger logger;
	
	/**
	 * Holds the device request being answered inside answering on the current thread, so
	 * currentDeviceRequest can prefer it over the context's latest device request; empty outside
	 * answering.
	 */
	private final ThreadLocal<DeviceRequest> deferredDeviceRequest = new ThreadLocal<>();

	/**
	 * Carries bytes both ways: it writes outgoing XML and, once registered, hands each incoming
	 * message to the callback that moves to ANALYSING_NEW_TERMINAL_MESSAGE.
	 */
	protected OpiCommunicationDelegate communicationDelegate;
	
	protected OpiConnectionManager socketManager;

	/**
	 * The context starts empty; the builders fill in its delegate, payment, terminal and language
	 * before start.
	 */
	public AbstractOpiNlStateMachine() {
		super(new OpiNlStateMachineContext<>());
	}
	
	/**
	 * Subclasses should override this method and return true if they want 
	 * eaaMode and terminalEntryModeDefault to be set on the service request
	 * depending on the terminal.
	 * Should return false if this functionality is not needed.
	 */
	protected boolean includeEaaData() {
		return false;
	}
	
	/**
	 * Called once in SENDING_SERVICE_REQUEST; the returned request's id becomes the id a later
	 * message must carry to count as this machine's service response.
	 */
	protected abstract AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context);
	/**
	 * The class that the matching service response text is mapped into in handleServiceResponse.
	 */
	protected abstract Class<R> getServiceResponseClass();
	/**
	 * Checked only when requestMerchantSignature returns false, because ASKING_SIGNATURE asks for
	 * at most one signature.
	 */
	protected abstract boolean requestCustomerSignature(R serviceResponse);
	protected abstract boolean requestMerchantSignature(R serviceResponse);
	/**
	 * Decides in handleServiceResponse whether ASKING_CUSTOMER_IDENTIFICATION runs before the
	 * signature step.
	 */
	protected abstract boolean requestCustomerIdentification(R serviceResponse);
    /**
     * Both default conversions return null, so onResult receives null unless a subclass overrides
     * the conversion that matches the overall result.
     */
    protected Result convertServiceResponseToSuccessResult(R serviceResponse) {
		return null;
	}
	protected Result convertServiceResponseToFailureResult(R serviceResponse) {
		return null;
	}
	
	
	@Override
	public void start() {
		// Registration comes first so that the listener is in place before the service request is
		// written and the terminal starts answering.
		nextState(REGISTERING_ON_VIRTUAL_SOCKET);
	}

	
	@Override
	protected void handleState(OpiNlStateMachineStateType state) {
		log(DEBUG, "Handling state: " + state);

		switch (state) {
				
			case REGISTERING_ON_VIRTUAL_SOCKET:
				// From here on, each incoming message is stored in the context and moves the
				// machine to ANALYSING_NEW_TERMINAL_MESSAGE, whatever state it is in.
				registerInternalOpiMessageListener();
				nextState(DETERMINING_WORKSTATION_ID);
				break;

				case DETERMINING_WORKSTATION_ID:
					// From this point on, input and abort device responses take the workstation id
					// from this context copy.
					context().workstationId(workstationId);
					nextState(SENDING_SERVICE_REQUEST);
					break;
					
				case SENDING_SERVICE_REQUEST:
				    
					// The subclass builds the request from the context; with includeEaaData it is
					// then adjusted using the terminal set through the builder.
					final AbstractServiceRequest serviceRequest = getServiceRequest(context());
		    		if (includeEaaData()) {
		    			// Properly setting EAA-mode and terminal entry mode default if required
		    			EaaModeMapper.apply(serviceRequest, context().terminal());
		    		}
				    
					// Saved so that ANALYSING_NEW_TERMINAL_MESSAGE accepts as the service response
					// only replies carrying this id.
					context().requestId(serviceRequest.requestId());					
					
					// convert service request object to XML
					final String serviceRequestText = xmlMapper.convertToString(serviceRequest);
					
					// write it to the socket
					log(TRACE, serviceRequestText);
			        communicationDelegate.write(serviceRequestText.getBytes(characterEncoding));
			        
			        // initiate state change
			        nextState(WAITING_FOR_TERMINAL_ANWSER);
					break;

					// Note: any other actions are taken upon receipt of the answer from the terminal
					
				case ABORT_REQUEST:
				    // This request sets no request id in the builder and leaves
				    // context().requestId() unchanged, so replies are still matched against the
				    // original service request's id.
				    final ServiceRequest abortRequest = ServiceRequest
					        .builder()
					        .requestType(RequestType.ABORT_REQUEST.value())
					        .workstationId(workstationId)
					        .posData(new PosData())
					        .build();
					
					// convert service request object to XML
					final String abortRequestText = xmlMapper.convertToString(abortRequest);
					
					// write it to the socket
					log(TRACE, abortRequestText);
			        communicationDelegate.write(abortRequestText.getBytes(characterEncoding));
			        
			        // initiate state change
			        nextState(WAITING_FOR_TERMINAL_ANWSER);
			        
					break;					
					
				case ANALYSING_NEW_TERMINAL_MESSAGE:
                   // Incoming bytes are decoded with the same encoding used for sending, and unit
                   // separators are stripped before analysis and mapping; the cleaned text is kept
                   // in the context for the parsing states that follow.
                   final String newTerminalMessageText = IllegalXmlCharacterStripper.stripUnitSeparators(new String(context().newTerminalMessage(), characterEncoding));
                   context().newTerminalMessageText(newTerminalMessageText);
                   log(TRACE, newTerminalMessageText);
                   
                   // always accept DeviceRequests, these can be triggered by any flow/state
                   if (opiMessageAnalyzer.isDeviceRequest(newTerminalMessageText)) {
                       // A device request is processed when it carries any request id, even one
                       // that differs from the service request's; a device request without an id
                       // requests no state.
                       final Optional<String> optionalRequestId = opiMessageAnalyzer.extractRequestId(newTerminalMessageText);

                       if (optionalRequestId.isPresent()) {
                           nextState(PROCESSING_DEVICE_REQUEST);
                       }
                    } else {
                        // Example: with request id 42 stored, a reply carrying 42 moves to
                        // PROCESSING_SERVICE_RESPONSE, while one carrying 41 or no id is only
                        // logged.
                        final Optional<String> optionalRequestId = opiMessageAnalyzer.extractRequestId(newTerminalMessageText);

                        // for any other type of message from the socket, verify that it matches the requestId; else discard and log
                        if (optionalRequestId.isPresent() && optionalRequestId.get().equals(context().requestId())) {
                            nextState(PROCESSING_SERVICE_RESPONSE);
                        } else {
                            log(DEBUG, "Discarding message: not for this state machine (unmatched request ID " + optionalRequestId.orElse(null) + " )");
                        }
                    }
                    break;

				case PROCESSING_DEVICE_REQUEST:
				    // Overwrites the context's device request, so a later device request replaces
				    // this one for any code reading context().deviceRequest(); answers given later
				    // go through answering for that reason.
				    final DeviceRequest deviceRequest = xmlMapper.convertToInstance(context().newTerminalMessageText(), DeviceRequest.class);
				    context().deviceRequest(deviceRequest);

				    switch (deviceRequest.requestType()) {
				        // Output requests are routed by target and, except for the delivery box,
				        // are also answered with a success device response through
				        // handleDeviceRequest.
				        case OUTPUT -> {
				            nextState(PROCESSING_OUTPUT_DEVICE_REQUEST);
				            // output to the delivery box is not answered right away
				            if (!OutDeviceTargetType.DELIVERY_BOX.equals(deviceRequest.output().outDeviceTarget())) {
				                handleDeviceRequest();
				            }
				        }
				        case INPUT -> {
				            // Input requests are answered later from the cashier callback; if they
				            // also carry output, PROCESSING_OUTPUT_DEVICE_REQUEST is requested
				            // after the input state so that output is handled as well.
				            nextState(PROCESSING_INPUT_DEVICE_REQUEST);

				            if (deviceRequest.output() != null) {
				                nextState(PROCESSING_OUTPUT_DEVICE_REQUEST);
				            }
				        }
				        default -> {
				            // Any other request type still gets a success response before the
				            // exception is raised.
				            handleDeviceRequest();
				            throw new RuntimeException("DeviceRequest with requestType " + deviceRequest.requestType() + " is currently not supported");
				        }
				    }
				    break;

				case PROCESSING_OUTPUT_DEVICE_REQUEST:

				    // Routes on the output target; PRINTER branches further on ticket type, and a
				    // target not listed requests no state.
				    switch (context()
				            .deviceRequest()
				            .output()
				            .outDeviceTarget()) {
				        case AUDIO_OUTPUT -> nextState(PROCESSING_AUDIO_OUTPUT);
				        case CASHIER_DISPLAY -> nextState(PROCESSING_CASHIER_DISPLAY_OUTPUT);
				        case CUSTOMER_DISPLAY -> nextState(PROCESSING_CUSTOMER_DISPLAY_OUTPUT);
				        case PRINTER -> nextState(PROCESSING_PRINTER_OUTPUT);
				        case JOURNAL_PRINTER -> nextState(PROCESSING_JOURNAL_PRINTER_OUTPUT);
				        case E_JOURNAL -> nextState(PROCESSING_E_JOURNAL_OUTPUT);
				        case DELIVERY_BOX -> nextState(PROCESSING_DELIVERY_BOX_OUTPUT);
				        default -> {}
				    }
				    
					break;
	
				case PROCESSING_AUDIO_OUTPUT:
					handleAudioOutput();
					break;				
					
				case PROCESSING_CASHIER_DISPLAY_OUTPUT: 
					handleDisplayCashier();
					break;

		case PROCESSING_CUSTOMER_DISPLAY_OUTPUT: 
					handleCustomerDisplay();
					break;
					
				case PROCESSING_PRINTER_OUTPUT: 
				    
				    // An e-receipt is handed on first, and the printer ticket is still handled by
				    // its ticket type afterwards.
				    if (context().deviceRequest().output().eReceipt() != null) {
				        nextState(PROCESSING_E_RECEIPT_OUTPUT);
				    }
  			        
  			        // An unknown ticket type raises an exception instead of being skipped.
  			        switch (context().deviceRequest().output().ticketType()) {
  				        case CUSTOMER_RECEIPT -> nextState(PROCESSING_CUSTOMER_RECEIPT_PRINTER);
  				        case MERCHANT_RECEIPT -> nextState(PROCESSING_MERCHANT_RECEIPT_PRINTER);
  				        case DCC_OFFER -> nextState(PROCESSING_DCC_OFFER_PRINTER);
    				        default -> {
      				                       throw new RuntimeException("DeviceRequest with ticketType " + context().deviceRequest().output().ticketType() + " is currently not supported");
      				                   }
  			        }

  			        break;
  			        
  			    case PROCESSING_CUSTOMER_RECEIPT_PRINTER:
  			            // Customer receipt lines are kept for
  			            // PRINTING_RECEIPTS_AND_STORING_E_JOURNAL; sub menu flows also print them
  			            // at once.
  			            handleProcessPrinterAndJournalOutputDeviceRequest();
  			            break;
  			            
                case PROCESSING_MERCHANT_RECEIPT_PRINTER:
                        // Only stored here; the merchant receipt is printed once the service
                        // response has arrived.
                        context().merchantReceipt(context().deviceRequest().output().textLines());
                        break;

                case PROCESSING_DCC_OFFER_PRINTER:
                        // The DCC offer is stored and also printed straight away, before the
                        // service response.
                        handleProcessingDccOffer();
                        break;

                case PROCESSING_JOURNAL_PRINTER_OUTPUT:
  			            handleProcessingJournalPrinter();
                        break;
                        
                case PROCESSING_E_JOURNAL_OUTPUT:
                        // The e-journal is kept as the raw XML extracted from the message text,
                        // not mapped to objects, and is handed to the delegate after the service
                        // response.
                        final String eJournalXml = opiMessageAnalyzer.retrieveEJournalXml(context().newTerminalMessageText());
                        context().eJournal(eJournalXml);
                        break;
                        
                case PROCESSING_DELIVERY_BOX_OUTPUT:
                        // Calls a hook that does nothing by default; no device response was sent
                        // for delivery box output in PROCESSING_DEVICE_REQUEST, so any answer has
                        // to come from an override.
                        processDeliveryBoxOutput();
                        break;
                        
                case PROCESSING_E_RECEIPT_OUTPUT:
                    processEReceipt();
                    break;

				case PROCESSING_INPUT_DEVICE_REQUEST:
				    
		                // The command sets the kind of input asked for and its length and timeout
		                // limits.
		                final Command command = context().deviceRequest().input().command();
		                
		                // The prompt combines the trimmed, joined display text, the same lines as
		                // core text lines, and the command limits; it reads output() of the device
		                // request, so the input request is expected to carry output.
		                final Optional<CashierInput> cashierInput = Optional.of(new CashierInput(
		                        processCashierDisplayOutputDeviceRequest().get(),
                                toCoreTextLines(context().deviceRequest().output().textLines()),
                                new CommandRequest(command.minLength(), command.maxLength(), command.timeOut(), command.unpredicatableNumber(), command.command())
		                ));

		                if (cashierInput.isPresent()) {
		                    // Captured now because context().deviceRequest() may be replaced by
		                    // later terminal messages before the cashier answers; both callbacks
		                    // answer this captured request through answering.
		                    final DeviceRequest deferredRequest = context().deviceRequest();
		                    context().delegate().askCashierInput(cashierInput.get(), new InputCallback() {

                                @Override
                                public void passInput(CashierInputCallback cashierInputCallback) {
                                    // Inside answering, currentDeviceRequest returns the captured
                                    // request, so the response carries that request's id and
                                    // output target.
                                    answering(deferredRequest, () -> {
                                        final DeviceRequest request = currentDeviceRequest();

                                        if (ObjectUtils.isNotEmpty(request.input()) && ObjectUtils.isNotEmpty(request.input().command())) {

                                            // Example: the command GetAmount sends the callback's
                                            // number value, while an unknown command falls back to
                                            // a plain success output response through
                                            // handleDeviceRequest.
                                            switch (request.input().command().command()) {
                                                case "GetChar" -> sendInputDeviceResponse(cashierInputCallback.charCommand());
                                                case "GetConfirmation" -> sendInputDeviceResponse(cashierInputCallback.booleanCommand());
                                                case "GetMenu", "GetDecimals", "GetAmount" -> sendInputDeviceResponse(cashierInputCallback.numberCommand());
                                                default -> handleDeviceRequest();
                                            }
                                        } else {
                                            // assume empty or undefined devicerequest input means success and finalize the flow
                                            handleDeviceRequest();
                                        }
                                    });
                                }

                                @Override
                                public void abort() {
                                    // Aborting the prompt still answers the captured request, with
                                    // an abort input and a success overall result.
                                    answering(deferredRequest, AbstractOpiNlStateMachine.this::sendAbortInputDeviceResponse);
                                }
                                
                            });
                            
                            // The terminal is not answered here; the response is written from the
                            // callback once the cashier acts.
                            nextState(WAITING_FOR_TERMINAL_ANWSER);
                        }
                    break;
                    
                case SENDING_DEVICE_RESPONSE:
                    // Sends a success output response for currentDeviceRequest(), which outside
                    // answering is the device request most recently stored in the context.
                    handleSuccessDeviceResponse();
                    break;

				case PROCESSING_SERVICE_RESPONSE:
					handleServiceResponse();
					break;

				case PRINTING_RECEIPTS_AND_STORING_E_JOURNAL:
                    
                    // Each collected receipt requests its own state, in the order customer,
                    // merchant, journal, e-journal, DCC offer; receipts never collected during the
                    // flow are skipped.
                    if (notNull(context().customerReceipt())) {
					    nextState(PRINTING_CUSTOMER_RECEIPT);
					}
					
					if (notNull(context().merchantReceipt())) {
					    nextState(PRINTING_MERCHANT_RECEIPT);
					}
					
					if (notNull(context().journalReceipt())) {
					    nextState(PRINTING_JOURNAL_RECEIPT);
					}
					
					if (notNull(context().eJournal())) {
					    nextState(STORING_E_JOURNAL);
					}
					
					if (notNull(context().dccOffer())) {
					    nextState(PRINTING_DCC_OFFER);
					}

					break;
					
				case PRINTING_CUSTOMER_RECEIPT:
					handlePrintCustomerReceipt();
					break;	

				case PRINTING_MERCHANT_RECEIPT:
					handlePrintMerchantReceipt();
					break;
					
				case PRINTING_JOURNAL_RECEIPT:
					handlePrintJournalReceipt();
					break;				
					
				case STORING_E_JOURNAL:
					handleStoreEJournal();
					break;
					
				case PRINTING_DCC_OFFER:
					handlePrintDccOffer();
					break;
					
				case ASKING_CUSTOMER_IDENTIFICATION:
					// Signatures are asked for only after the delegate calls proceed; until then
					// no further state is requested from here.
					context().delegate().askCustomerIdentification(new Callback() {
						
						@Override
						public void proceed() {
							nextState(ASKING_SIGNATURE);
						}
					});
					break;
					
				case ASKING_SIGNATURE:
	                
				    // When both signatures are requested, only the merchant one is asked for, and
				    // the result is returned after it.
				    if (requestMerchantSignature(context().serviceResponse())) {
						nextState(ASKING_MERCHANT_SIGNATURE);
					} else if (requestCustomerSignature(context().serviceResponse())) {
						nextState(ASKING_CUSTOMER_SIGNATURE);
					} else {
						nextState(RETURNING_RESULT);
					}
					
					break;
					
				case ASKING_MERCHANT_SIGNATURE:
					context().delegate().askMerchantSignature(new Callback() {
						
						@Override
						public void proceed() {
							nextState(RETURNING_RESULT);
						}
					});
					break;

				case ASKING_CUSTOMER_SIGNATURE:
					context().delegate().askCustomerSignature(new Callback() {
						
						@Override
						public void proceed() {
							nextState(RETURNING_RESULT);
						}
					});
					break;
					
				case RETURNING_RESULT:
					handleReturningResult();
					break;

				case STOPPING_STATE_MACHINE: 
					notifyStopped();
					break;

				default:
					break;
			}
	}

	protected void processEReceipt() {
	    final EReceipt eReceipt = context().deviceRequest().output().eReceipt();
        // The delegate receives the e-receipt's url and status, with the third argument passed as
        // null.
        context().delegate().eReceipt(new EReceiptRequest(eReceipt.url(), eReceipt.status(), null));
	}

    protected void handleStoreEJournal() {
		context().delegate().storeEJournal(context().eJournal());
	}

	protected void handlePrintJournalReceipt() {
		// Journal lines become core text lines with height and width mapped by convertTextlines;
		// no logo or barcode is attached.
		final PaymentReceipt paymentReceipt = PaymentReceipt
				.builder()
				.formattedTextLines(convertTextlines(context().journalReceipt()))
				.build();
		
		context().delegate().printJournalReceipt(paymentReceipt);
	}

	protected void handlePrintMerchantReceipt() {
		final PaymentReceipt paymentReceipt = PaymentReceipt
				.builder()
				.formattedTextLines(convertTextlines(context().merchantReceipt()))
				.build();
		context().delegate().printMerchantReceiptAndSignature(paymentReceipt);
	}

	protected void handlePrintCustomerReceipt() {
		// Logo and barcode are attached only when the printer output stored them with bitmap data;
		// printingRequired reflects whether the terminal asked for at least one copy.
		final PaymentReceipt.PaymentReceiptBuilder builder = PaymentReceipt
				.builder();
		
		if (context().logoBitmap() != null && context().logoBitmap().bitmapData() != null) {
		    builder.logo(new Logo(
                    context().logoBitmap().name(),
                    context().logoBitmap().bitmapData().bitmapData(),
                    context().logoBitmap().bitmapData().bitmapHash()
		     ));
		}
		
        if (context().barcodeBitmap() != null && context().barcodeBitmap().bitmapData() != null) {
            builder.barcode(new Barcode(
                    context().barcodeBitmap().barcodeType(),
                    context().barcodeBitmap().barcodeNr(),
                    context().barcodeBitmap().bitmapData().bitmapData(),
                    context().barcodeBitmap().bitmapData().bitmapHash()
             ));
        }
		
		final PaymentReceipt paymentReceipt = builder
				.formattedTextLines(convertTextlines(context().customerReceipt()))
				.printingRequired(context().printCustomerReceipt())
				.build();
		context().delegate().printCustomerReceiptAndSignature(paymentReceipt);
	}

	protected void handlePrintDccOffer() {
		final PaymentReceipt paymentReceipt = PaymentReceipt
				.builder()
				.formattedTextLines(convertTextlines(context().dccOffer()))
				.build();
		
		context().delegate().printDccOffer(paymentReceipt);
	}
	
	/**
	 * Null input yields an empty list rather than null, so receipts without lines still build;
	 * each line keeps its text and menu item, and its height and width are looked up as
	 * TextlineFormatting values.
	 */
	protected List<eu.elnerex.mapi.core.payment.TextLine> convertTextlines(List<TextLine> textLines) {
		List<eu.elnerex.mapi.core.payment.TextLine> formattedTexlines = new ArrayList<>();
		if (textLines != null) {
			for (TextLine line : textLines) {
				eu.elnerex.mapi.core.payment.TextLine textLine = new eu.elnerex.mapi.core.payment.TextLine(line.text(), TextlineFormatting.findByValue(line.height()), TextlineFormatting.findByValue(line.width()), line.menuItem());
				formattedTexlines.add(textLine);
			}
		}
		return formattedTexlines;		
	}
	
	
	protected void handleReturningResult() {
		// An overall result of SUCCESS picks the success conversion; any other value, including
		// none, picks the failure conversion.
		final R serviceResponse = context().serviceResponse();
		
		final Result result;
		if (OverallResultType.SUCCESS.equals(serviceResponse.overallResultType())) {
			result = convertServiceResponseToSuccessResult(serviceResponse);
		} else {
			result = convertServiceResponseToFailureResult(serviceResponse);
		}
		
		context().delegate().onResult(result);
		// Stopping is requested only after onResult has returned.
		nextState(STOPPING_STATE_MACHINE);
	}
	
	private void registerInternalOpiMessageListener() {
	    communicationDelegate.newMessage(new OpiCommunicationDelegate.MessageCallback() {
						@Override
						public void message(byte[] message) {
						    // The bytes are stored before the state change so that
						    // ANALYSING_NEW_TERMINAL_MESSAGE finds them in the context.
						    context().newTerminalMessage(message);
							nextState(ANALYSING_NEW_TERMINAL_MESSAGE);
						}
	    });
	}
	
	protected void handleDeviceRequest() {
		// Requests the response state and then the wait; handleDeviceRequest itself writes nothing
		// to the socket.
		nextState(SENDING_DEVICE_RESPONSE);
        nextState(WAITING_FOR_TERMINAL_ANWSER);
	}
	
	@SuppressWarnings("unchecked")
	protected void handleDisplayCashier() {
        // Lines are shown only when the output has any. The joined text is shown as well whenever
        // it is non-empty. Both go to the same delegate.
        if (ObjectUtils.isNotEmpty(context().deviceRequest().output().textLines())) {
            // The regular delegate is preferred, and the token delegate is used only when no
            // regular delegate is set; the same rule applies to the joined text below.
            if (context().delegate() != null) {
                context().delegate().showTerminalOutputLines(toCoreTextLines(context().deviceRequest().output().textLines()));
            } else if (context().tokenServiceDelegate() != null) {
                context().tokenServiceDelegate().showTerminalOutputLines(toCoreTextLines(context().deviceRequest().output().textLines()));
            }
        }

	    // Example: the lines " Insert card " and "Amount 10.00" give the single text "Insert
	    // card\nAmount 10.00\n".
	    final Optional<String> output = processCashierDisplayOutputDeviceRequest();

	    if (output.isPresent()) {
	        if (context().delegate() != null) {
                context().delegate().showTerminalOutput(Collections.singletonList(output.get()));
	        } else if (context().tokenServiceDelegate() != null) {
                context().tokenServiceDelegate().showTerminalOutput(Collections.singletonList(output.get()));
	        }
	    }
	}
	
	protected void handleAudioOutput() {
		
		final Output output = context().deviceRequest().output();
		// With no output there is nothing to play, and no delegate is called.
		if (output == null) {
		    return;
		}

		final List<eu.elnerex.mapi.core.payment.TextLine> textLines = toCoreTextLines(output.textLines());

        // The output's language code string is turned into a LanguageCode for playback.
        final AudioOutput audioOutput = new AudioOutput(textLines, OutDeviceTargetType.AUDIO_OUTPUT.value(), LanguageCode.fromValue(output.languageCode()));

		if (context().delegate() != null) {
			context().delegate().playAudioOutput(audioOutput
			);
		} else if (context().tokenServiceDelegate() != null) {
			// Only the token delegate call is posted to the Android main loop; the regular
			// delegate is called on the current thread.
			AndroidMainLoopScheduler.instance().execute(() -> {
				context().tokenServiceDelegate().playAudioOutput(audioOutput
				);
			});
		}
	}
	
	/**
	 * This method can be overriden by subclasses if a customer display should be available.
	 * In that case, also customerDisplayMainText and customerDisplaySubText should be 
	 * correctly implemented.
	 */
	protected void handleCustomerDisplay() {
		// Calls the regular delegate directly, with no token delegate fallback.
		if (context().deviceRequest().hasCustomerDisplayOutput()) {
			context().delegate().showOnCustomerDisplay(customerDisplayMainText(), customerDisplaySubText());
		}
	}	
	
	/**
	 * Returns null when the output has no main text, and the delegate receives that null.
	 */
	protected MainTextRequest customerDisplayMainText() {
		final Output output = context().deviceRequest().output();
		if (output.mainText() != null) {
			return new MainTextRequest(output.mainText().text(), output.mainText().textID(), output.mainText().languageCode());
		}
		return null; 
	}
	
	protected DisplayTextRequest customerDisplaySubText() {
		final Output output = context().deviceRequest().output();
		if (output.subText() != null) {
			return new DisplayTextRequest(output.subText().text());
		}
		return null; 
	}
	
	protected void handleServiceResponse() {
		
		// Parses the stored message text into the subclass's response class and keeps it for the
		// signature checks and handleReturningResult.
		final R serviceResponse = xmlMapper.convertToInstance(context().newTerminalMessageText(), getServiceResponseClass());
		context().serviceResponse(serviceResponse);

		// Printing is requested before identification or signature, so receipts collected during
		// the flow come first.
		nextState(PRINTING_RECEIPTS_AND_STORING_E_JOURNAL);

		if (requestCustomerIdentification(serviceResponse)) {
			nextState(ASKING_CUSTOMER_IDENTIFICATION);
		} else {
			nextState(ASKING_SIGNATURE);
		}
	}

	/**
	 * Executes a callback running code that answers synchronously a DeviceRequest.
	 * <p>
	 * This lets us provide a transparent override of the method 
	 * {@link #currentDeviceRequest()} that uses the correct answering, 
	 * being it the current DeviceRequest in normal flows, or the deferred 
	 * DeviceRequest when the answer arrives later through a callback.
	 * 
	 * @param deviceRequest
	 * @param callback
	 */
	protected void answering(DeviceRequest deviceRequest, Runnable callback) {
	    // Saves the outer deferred request so that nested calls restore it: answering(A) inside
	    // answering(B) sees A, then B again afterwards. When no outer request existed, the
	    // thread-local is removed rather than set to null.
	    final DeviceRequest previous = deferredDeviceRequest.get();
	    deferredDeviceRequest.set(deviceRequest);
	    
	    try {
	        callback.run();
	    } finally {
	        if (previous == null) {
	            deferredDeviceRequest.remove();
	        } else {
	            deferredDeviceRequest.set(previous);
	        }
	    }
	}

	/**
	 * Returns the device request relevant for deviceResponse.
	 * 
	 * If an answer is provided inside 
	 * {@link #answering(DeviceRequest, Runnable)}, then the deferred 
	 * DeviceRequest is returned. 
	 * 
	 * Otherwise, the current DeviceRequest is returned.
	 */
	protected DeviceRequest currentDeviceRequest() {
	    final DeviceRequest deferred = deferredDeviceRequest.get();

	    return deferred != null ? deferred : context().deviceRequest();
	}
	
	protected void handleSuccessDeviceResponse() {
	    final DeviceRequest deviceRequest = currentDeviceRequest();

	    // The response has request type OUTPUT and echoes the request's id and output target, so
	    // the request must carry output.
	    final DeviceResponse deviceResponse = DeviceResponse
				.builder()
				.requestType(RequestType.OUTPUT.value())
				.output(DeviceResponse.buildOutput(deviceRequest.output().outDeviceTarget(), OutResultType.SUCCESS))
				.requestId(deviceRequest.requestId())
				.workstationId(workstationId)
				.overallResult(OverallResultType.SUCCESS.value())
				.build();
		
		// convert device response object to XML
		final String deviceResponseText = xmlMapper.convertToString(deviceResponse);
		
		// write it to the socket
		log(TRACE, deviceResponseText);
        communicationDelegate.write(deviceResponseText.getBytes(characterEncoding));
	}

	protected void handleFailureDeviceResponse() {

	    final DeviceRequest deviceRequest = currentDeviceRequest();

	    // Same shape as the success response, with FAILURE for both the output result and the
	    // overall result.
	    final DeviceResponse deviceResponse = DeviceResponse
				.builder()
				.requestType(RequestType.OUTPUT.value())
				.output(DeviceResponse.buildOutput(deviceRequest.output().outDeviceTarget(), OutResultType.FAILURE))
				.requestId(deviceRequest.requestId())
				.workstationId(workstationId)
				.overallResult(OverallResultType.FAILURE.value())
				.build();
		
		// convert device response object to XML
		final String deviceResponseText = xmlMapper.convertToString(deviceResponse);
		
		// write it to the socket
		log(TRACE, deviceResponseText);
        communicationDelegate.write(deviceResponseText.getBytes(characterEncoding));
	}	
	
	/**
	 * Does nothing by default; subclasses may override this.
	 */
	protected void processDeliveryBoxOutput() {
	    return;
	}

	private void sendAbortInputDeviceResponse() {
	    final DeviceRequest deviceRequest = currentDeviceRequest();

	    // An abort is reported with an abort input but a SUCCESS output and overall result, and
	    // the workstation id comes from the context rather than the field.
	    final DeviceResponse deviceResponse = DeviceResponse
				.builder()
				.requestType(RequestType.INPUT.value())
				.input(DeviceResponse.buildAbortInput())
				.output(DeviceResponse.buildOutput(deviceRequest.output().outDeviceTarget(), OutResultType.SUCCESS))
				.requestId(deviceRequest.requestId())
				.workstationId(context().workstationId())
				.overallResult(OverallResultType.SUCCESS.value())
				.build();
		
		// convert device response object to XML
		final String deviceResponseText = xmlMapper.convertToString(deviceResponse);
		
		// write it to the socket
		log(TRACE, deviceResponseText);
        communicationDelegate.write(deviceResponseText.getBytes(characterEncoding));		
	}

    protected <T> void sendInputDeviceResponse(T input) {
        final DeviceRequest deviceRequest = currentDeviceRequest();

        // The input value is encoded together with the command name, for example the boolean from
        // GetConfirmation alongside the command GetConfirmation.
        final DeviceResponse deviceResponse = DeviceResponse
                .builder()
                .requestType(RequestType.INPUT.value())
                .input(DeviceResponse.buildInput(input, deviceRequest.input().command().command()))
                .output(DeviceResponse.buildOutput(deviceRequest.output().outDeviceTarget(), OutResultType.SUCCESS))
                .requestId(deviceRequest.requestId())
                .workstationId(context().workstationId())
                .overallResult(OverallResultType.SUCCESS.value())
                .build();
        
        // convert to XML
        final String deviceResponseText = xmlMapper.convertToString(deviceResponse);
        
        // write it to the socket
        log(TRACE, deviceResponseText);
        communicationDelegate.write(deviceResponseText.getBytes(characterEncoding));     
    }

	protected Optional<String> processCashierDisplayOutputDeviceRequest() {
	    // Each non-null text is trimmed and followed by a newline, and lines with null text are
	    // skipped. The result is empty when there are no lines or every text is null; a blank text
	    // still yields one newline, which counts as present.
	    final StringBuilder output = new StringBuilder();

        if (context().deviceRequest().output().textLines() != null) {
            for (final TextLine textLine : context().deviceRequest().output().textLines()) {
                if (textLine.text() != null) {
                    output.append(textLine.text().trim()).append("\n");
                }
            }
        }

        if (output.length() > 0) {
            return Optional.of(output.toString());
        }

        return Optional.empty();
	}
	
	public void log(LogLevel level, String text) {
		if (notNull(logger)) {
			logger.log(level, text);
		}
	}

    protected void handleProcessPrinterAndJournalOutputDeviceRequest() {
        context().customerReceipt(context().deviceRequest().output().textLines());
        // A copy count of zero keeps the receipt but marks printing as not required.
        context().printCustomerReceipt(context().deviceRequest().output().receiptCopies() > 0);

        // Logo and barcode replace earlier ones only when this output carries them.
        if (context().deviceRequest().output().logoBitmap() != null) {
            context().logoBitmap(context().deviceRequest().output().logoBitmap());
        }

        if (context().deviceRequest().output().barcodeBitmap() != null) {
            context().barcodeBitmap(context().deviceRequest().output().barcodeBitmap());
        }

        // sub menu flows print the customer receipt right away
        if (this instanceof SubMenuStateMachine && notNull(context().customerReceipt())) {
            handlePrintCustomerReceipt();
        }
        
    }

    protected void handleProcessingDccOffer() {
        context().dccOffer(context().deviceRequest().output().textLines());
        handlePrintDccOffer();
    }

    protected void handleProcessingJournalPrinter() {
        context().journalReceipt(context().deviceRequest().output().textLines());
    }
    
    protected String getCardUIDFromCardServiceResponse(CardServiceResponse cardServiceResponse) {
        String cardUID = null;
        // Returns null when the flexo part or its parameter list is empty. Otherwise it joins the
        // values of all parameters named RSVUID without a separator: values AB and CD give ABCD,
        // and no match gives an empty string.
        if(ObjectUtils.isNotEmpty(cardServiceResponse.flexo()) && ObjectUtils.isNotEmpty(cardServiceResponse.flexo().param())) {
            cardUID = cardServiceResponse.flexo().param()
                    .stream()
                    .filter(param -> param.name().equals("RSVUID"))
                    .map(Param::value)
                    .collect(Collectors.joining());
        }
        return cardUID;
    }

    /**
     * Shared setters write straight into the machine under construction; B is the concrete builder
     * type, so chained calls keep it. The three public flow builders below extend it.
     */
    private static abstract class Builder<
    	    S extends AbstractOpiNlStateMachine<S, R>, 
    	    B extends Builder<S, B, R>, 
    	    R extends AbstractResponse
    	  > extends AbstractBuilder<S> {

    	public B characterEncoding(Charset characterEncoding) {
    	    construction.characterEncoding = characterEncoding;
    		return (B) this;
    	}
    	
		public B xmlMapper() {
		    construction.xmlMapper = SimpleXmlMapper.instance();
			return (B) this;
		}
    	
        public B xmlMapper(SimpleXmlMapper xmlMapper) {
            construction.xmlMapper = xmlMapper;
            return (B) this;
        }

    	
		public B opiCommunicationDelegate(OpiCommunicationDelegate opiCommunicationDelegate) {
		    construction.communicationDelegate = opiCommunicationDelegate;
			return (B) this;
		}
		
		public B socketManager(OpiConnectionManager socketManager) {
		    construction.socketManager = socketManager;
			return (B) this;
		}
		
    	/**
    	 * The cast is needed because private fields of the outer class cannot be reached through
    	 * the type variable S.
    	 */
    	public B workstationId(String workstationId) {
    	    ((AbstractOpiNlStateMachine<S, R>) construction).workstationId = workstationId;
    		return (B) this;
    	}
    	
    	public B logger(Logger logger) {
    	    ((AbstractOpiNlStateMachine<S, R>) construction).logger = logger;
    		return (B) this;
    	}

    	public B languageCode(LanguageCode languageCode) {
    	    // Written into the context that the machine created in its constructor.
    	    construction.context().languageCode(languageCode);
    		return (B) this;
    	}
    	
    	/**
    	 * Read by EaaModeMapper when includeEaaData returns true.
    	 */
    	public B terminal(ExternalTerminal terminal) {
    	    construction.context().terminal(terminal);
    		return (B) this;
    	}
    	
    }

	/**
	 * Payment flows set both the payment and the delegate that receives prompts, receipts and the
	 * result.
	 */
	public static abstract class AbstractPaymentFlowBuilder<
	    S extends AbstractOpiNlStateMachine<S, R>, 
	    B extends AbstractPaymentFlowBuilder<S, B, R>, 
	    R extends AbstractResponse
	  > extends Builder<S, B, R>{

        public B initialiseAsPaymentFlow(
        		Payment payment, 
        		Delegate delegate
        		) {
        	construction.context().payment(payment);
    	    construction.context().delegate(delegate);
    		return (B) this;
    	}
    }
	
	public static abstract class AbstractAdministrationFlowBuilder<
	    S extends AbstractOpiNlStateMachine<S, R>, 
	    B extends AbstractAdministrationFlowBuilder<S, B, R>, 
	    R extends AbstractResponse
	  > extends Builder<S, B, R>{


        /**
         * Administration flows set only the delegate, and the context's payment stays unset.
         */
        public B initialiseAsAdministrationFlow(Delegate delegate) {
    	    construction.context().delegate(delegate);
    		return (B) this;
    	}
    }
	
	public static abstract class AbstractTokenFlowBuilder<
	    S extends AbstractOpiNlStateMachine<S, R>, 
	    B extends AbstractTokenFlowBuilder<S, B, R>, 
	    R extends AbstractResponse
	  > extends Builder<S, B, R>{

        /**
         * Token flows set only the token delegate, which display and audio output fall back to
         * when no regular delegate is set.
         */
        public B initialiseAsTokenFlow(TokenDelegate tokenServiceDelegate) {
    	    construction.context().tokenServiceDelegate(tokenServiceDelegate);
    		return (B) this;
    	}
    }

    /**
     * Unlike convertTextlines, conversion is left to TextLine.toCoreTextLine, and null input gives
     * an empty list.
     */
    private static List<eu.elnerex.mapi.core.payment.TextLine> toCoreTextLines(List<TextLine> deviceTextLines) {
        if (deviceTextLines == null) {
            return Collections.emptyList();
        }

        return deviceTextLines
                .stream()
                .map(TextLine::toCoreTextLine)
                .collect(Collectors.toList());
    }
}

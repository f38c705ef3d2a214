package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.response.result.privateData.DefaultPrivateData;
import eu.elnerex.mapi.core.payment.Money;

import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;

/**
 * What every OPI DE request carries: its type and ids, whether device requests come back on the
 * same connection, the POS data, the amount and the private data.
 */
public abstract class Request {

    @Attribute(name = "RequestType")
    protected RequestType requestType;

    @Attribute(name = "WorkstationID", required = false)
    protected String workstationId;

    @Attribute(name = "RequestID", required = false)
    protected String requestId;

    /** "true" when the terminal sends its device requests on this request's connection. */
    @Attribute(name = "ElmeTunnelCallback", required = false)
    protected String elmeTunnelCallback;

    @Element(name = "POSdata", required = false)
    protected POSData posData;

    @Element(name = "TotalAmount", required = false)
    protected TotalAmount totalAmount;

    @Element(name = "PrivateData", required = false)
    protected DefaultPrivateData privateData;

    /** Fills one request; B is the concrete builder, so chained calls keep its type. */
    @SuppressWarnings("unchecked")
    public static class Builder<B extends Builder<B, T>, T extends Request> {

        protected T instance;

        protected Builder(T instance) {
            this.instance = instance;
        }

        public B workstationId(String workstationId) {
            instance.workstationId = workstationId;
            return (B) this;
        }

        public B requestType(RequestType requestType) {
            instance.requestType = requestType;
            return (B) this;
        }

        public B requestId(String requestId) {
            instance.requestId = requestId;
            return (B) this;
        }

        public B posData(POSData posData) {
            instance.posData = posData;
            return (B) this;
        }

        public B privateData(DefaultPrivateData privateData) {
            instance.privateData = privateData;
            return (B) this;
        }

        public B elmeTunnelCallback(String elmeTunnelCallback) {
            instance.elmeTunnelCallback = elmeTunnelCallback;
            return (B) this;
        }

        /** The amount with its ISO 4217 currency code; a null amount sends none. */
        public B amount(Money amount) {
            if (amount != null) {
                instance.totalAmount = TotalAmount.builder().amount(amount.value()).currency(amount.currency().getCurrencyCode()).build();
            }
            return (B) this;
        }
    }
}

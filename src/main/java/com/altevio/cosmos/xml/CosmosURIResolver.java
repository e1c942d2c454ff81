package com.altevio.cosmos.xml;

import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.messaging.TextMessage;

import java.io.StringReader;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * Implementation of <code>URIResolver</code> used in conjunction with XML handling in Cosmos MCFs.
 */
public class CosmosURIResolver implements URIResolver {

    private Environment mcfEnv;
    private static final String msgProtocol = "djmessage";

    /**
     * Constructs a URI resolver. Uses specified parameter to resolve embedded message references.
     *
     * @param mcfEnvironment the Environment in which to resolve message references
     */
    public CosmosURIResolver(Environment mcfEnvironment)
    {
        // Rejected up front so a missing environment fails at construction rather than on the
        // first message reference.
        if (mcfEnvironment == null) {
            throw new NullPointerException("Environment parameter cannot be null");
        }
        mcfEnv = mcfEnvironment;
    }

    /**
     * Resolves the specified resource reference.
     *
     * @param href resource reference or URI to resolve
     * @param base base URI for resolution of relative references
     *
     * @return the resolved result <code>Source</code>
     *
     * @throws TransformerException if a handling error occurs
     */
    public Source resolve(String href, String base) throws TransformerException
    {
        return internalResolve(href, base);
    }

    private boolean isDJMessageProtocol(String href, String base)
    {
        boolean result = false;

        final String pattern = msgProtocol + "://";
        // The scheme match ignores case and surrounding whitespace, but base is never consulted.
        if ((href != null) && (href.trim().toLowerCase().startsWith(pattern))) {
            result = true;
        }

        return result;
    }

    /**
     * Returns null for any href not using the message scheme, which tells the transformer to fall
     * back to its own resolution.
     */
    private Source internalResolve(String href, String base) throws TransformerException {

        Source result = null;

        try {
            if (isDJMessageProtocol(href, base)) {
                String msgName = href.substring(href.lastIndexOf("/")+1);

                String msgContent = null;

                // A message that is not a TextMessage fails the cast; the catch below reports it
                // as a TransformerException.
                TextMessage msgDef = (TextMessage)mcfEnv.getMessage(msgName);

                if (msgDef == null) {
                    throw new NullPointerException("Message \"" + msgName + "\" referenced in XSL " +
                        "transformation is not defined");
                }
                else {
                    msgContent = msgDef.getText();
                }
                result = new StreamSource(new StringReader(msgContent));
            }
        }
        catch (Exception e) {

            // transform non-TransformerExceptions into the right thing
            if (e instanceof TransformerException) {
                throw (TransformerException)e;
            }
            else {
                // Wrapping keeps the original exception as the cause, so a missing message or bad
                // cast surfaces through the transformer's error handling.
                throw new TransformerException(e.getMessage(), e);
            }
        }
        return result;
    }
}

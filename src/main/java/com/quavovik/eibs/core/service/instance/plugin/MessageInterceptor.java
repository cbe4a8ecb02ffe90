/*
 * Serialises each SOAP message into an XML string and passes it, with the configured interface and
 * transaction names, to Client.scall. In the pre-invoke phase it also rejects the call when the
 * cron expression held in the shared Context is not valid for the current time. The constructor
 * registers in the phase it is given and asks to run after SAAJInInterceptor. handleMessage falls
 * back to its own SAAJInInterceptor when no SAAJ message has been built yet. Serialisation errors
 * are only printed and let the call go on, while the time check throws a Fault or an
 * InterfaceException that aborts it.
 */
package com.quavovik.eibs.core.service.instance.plugin;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.main.Client;
import com.quavovik.eibs.util.DateUtil;
import com.quavovik.eibs.util.StringUtil;

import java.io.StringWriter;
import java.text.ParseException;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.saaj.SAAJInInterceptor;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.w3c.dom.Document;

public class MessageInterceptor extends AbstractPhaseInterceptor<SoapMessage> {

    private String phase;
    private Context context;
    private String interfaceName;
    private String transactionName;
    /**
     * Private SAAJ interceptor, used only to build the SOAPMessage content when the chain has not
     * already done so.
     */
    private SAAJInInterceptor saajInInterceptor = new SAAJInInterceptor();

    public MessageInterceptor(Context context,String interfaceName,String transName,String phase){
        super(phase);
        this.context = context;
        this.phase=phase;
        this.interfaceName=interfaceName;
        this.transactionName=transName;
        // Ordering after SAAJInInterceptor lets the SOAPMessage content usually exist before
        // handleMessage runs.
        getAfter().add(SAAJInInterceptor.class.getName());
    }

    public void handleMessage(SoapMessage message) throws Fault {
       SOAPMessage soapMessage = (SOAPMessage)message.getContent(SOAPMessage.class);
        // No SAAJ content yet, so build it here and read it again; if it is still null,
        // serialisation is skipped but the phase check below still runs.
        if(soapMessage == null) {
            this.saajInInterceptor.handleMessage(message);
            soapMessage = (SOAPMessage)message.getContent(SOAPMessage.class);
        }
        if(soapMessage!=null){
            try {
                Document doc = soapMessage.getSOAPPart().getEnvelope().getOwnerDocument();
                StringWriter output = new StringWriter();
                // A default Transformer with no stylesheet makes an identity copy, so output ends
                // up holding the whole envelope document as text.
                Transformer t = TransformerFactory.newInstance().newTransformer();
                t.transform(new DOMSource(doc), new StreamResult(output));
                // Both names must be non-empty; otherwise the message is serialised but not
                // forwarded.
                if (!StringUtil.isEmpty(interfaceName) && !StringUtil.isEmpty(transactionName)){
                    Client.scall(interfaceName,transactionName,new Object[]{output.toString()});
                }
            } catch (SOAPException e) {
                e.printStackTrace();
            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
            } catch (TransformerException e) {
                e.printStackTrace();
            } catch (TransformerFactoryConfigurationError e) {
                e.printStackTrace();
            }
        }
        // 只有在 pre-invoke 阶段才判断接口是否在有效时间内，
        // 其他阶段暂时不进行判断
        if(phase.equals(Phase.PRE_INVOKE)) {
            String cronExpression;
            boolean isOk;
            try {
                cronExpression = (String) context.getVariable("cronExpression"); ;
                // When DateUtil.isDateValid throws ParseException, the catch below turns it into
                // InterfaceException code 00004; a false result instead becomes a Fault.
                isOk = DateUtil.isDateValid(cronExpression);
                if(!isOk) {
                    throw new Fault(new SOAPException("time is invalid"));
                }
            } catch (ParseException e) {
                throw new InterfaceException("00004","cronExpression config error.");
            }
        }
        else if(phase.equals(Phase.POST_INVOKE)){

        }
    }
}

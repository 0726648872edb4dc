import com.ibm.tscc.rtss.common.util.XMLUtil;
import com.ibm.tscc.rtss.soap.client.SOAPClientImpl;
import com.ibm.tscc.rtss.soap.client.SOAPHelper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.w3c.dom.Node;

/**
 * Sends the SOAP message in an XML file with SOAPClientImpl and prints the response.
 *
 *   java -Djava.security.properties=stubs/java.security -cp target/classes \
 *       example/SendSoap.java CONFIG.properties MESSAGE.xml
 *
 * CONFIG.properties holds the SOAPClientConstants keys (endpointURL, ...).
 */
public class SendSoap {

	public static void main(String[] args) throws Exception {
		Properties config = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			config.load(in);
		}
		String xml = new String(Files.readAllBytes(Paths.get(args[1])), "UTF-8");
		Node message = XMLUtil.parseString(xml).getDocumentElement();

		// The client is built from the loaded properties, so every SOAPClientConstants key comes
		// from the CONFIG file; only the root element of the message file is sent.
		Node response = new SOAPClientImpl(config).send(message);

		// The raw response is printed first, so a fault is shown in full before its Body is
		// inspected.
		System.out.println(XMLUtil.getStringUnchanged(response));
		Node body = SOAPHelper.getMessageFromSoapMessage(response, SOAPHelper.determineSOAPNamespaceURI(response));
		if (SOAPHelper.isSOAPFault(body)) {
			System.out.println("The response Body holds a SOAP Fault.");
		}
	}
}

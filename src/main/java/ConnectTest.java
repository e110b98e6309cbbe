/*
 * Talks to a relay server over TLS, using one fresh socket per request. Each request wraps the
 * socket in a TLS client that is handed the previous handshake's session, writes one typed
 * NetMessage built from DataMessage fields, reads the reply and passes it through filterError.
 * Type 1 asks for an auth code. Type 2 fetches a certificate and is followed, on the same
 * connection, by a type 4 message carrying its SHA-256 digest. Type 3 uploads a certificate
 * together with encpri. The session field is the only state carried between calls on one instance.
 */
import com.ellazo.crypto.CryptoInit;
import com.ellazo.smart.common.net.NetMessage;
import com.ellazo.smart.common.net.NetMessageFactory;
import com.ellazo.smart.common.net.NetMessageGenerator;
import com.ellazo.smart.common.net.data.DataMessage;
import com.ellazo.smart.common.net.data.DataMessageFactory;
import com.ellazo.smart.common.net.data.DataMessageGenerator;
import com.ellazo.smart.common.util.ByteUtils;
import com.ellazo.smart.common.util.StringUtils;
import com.ellazo.tls.ServerValidVerifyer;
import com.ellazo.tls.TlsClient;
import com.ellazo.tls.TlsSession;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.exception.SGCryptoException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.List;

import zenvetia.core.provider.ZenveTia;

  public class ConnectTest {
	  static DataMessageFactory dmf = DataMessageFactory.getInstance();
	  
	  /**
	   * Null until the first handshake; each getTlsClient call replaces it with the session
	   * returned by connect, and the next connection on this instance receives it through
	   * setSession.
	   */
	  TlsSession session = null;
	  private String address;
	  private int port;
	  
	  public static void main(String[] args) throws Exception{
		  // Registers the crypto provider before CryptoInit or any TLS handshake runs.
		  ZenveTia.addProvider();
		  // the crypto home whose CertValidation trust anchors vouch for the relay's certificate
		  if (args.length > 0) CryptoInit.init(args[0]);
		  
		  // The relay.address and relay.port system properties override the built-in defaults.
		  ConnectTest cl = new ConnectTest(System.getProperty("relay.address", "203.0.113.10"), Integer.getInteger("relay.port", 9013));
		  
		  
		  String id = "1234561233456";
		  byte[] p = id.getBytes();
		  
		  byte[] der = cl.getCertificate(id, p); 
		  
		  System.out.println("인증서 결과값=" + new String(der));
	  }
	  
	public ConnectTest(String address, int port){
		this.address = address;
		this.port = port;
	}

	/**
	 * Sends type 1 with four fields in this order: userId, pin, tel_agent, tel_no. The reply must
	 * hold at least two data messages, or list.get throws IndexOutOfBoundsException. The first
	 * field is returned as text, and the second is read as an int from offset 0.
	 */
	public  String getAuthCode(String userId, byte[] pin, String tel_agent, String tel_no) throws IOException{
		Socket s = new Socket(address, port);
		
		try {
			TlsClient client = getTlsClient(s);
			InputStream inputStream = client.getInputStream();
			OutputStream outputStream = client.getOutputStream();

			NetMessageGenerator netMessageGenerator = new NetMessageGenerator();
			netMessageGenerator.setType(1);
			netMessageGenerator.addDataMessage(DataMessageGenerator.generate(userId.getBytes()));
			netMessageGenerator.addDataMessage(DataMessageGenerator.generate(pin));
			netMessageGenerator.addDataMessage(DataMessageGenerator.generate(tel_agent.getBytes()));
			netMessageGenerator.addDataMessage(DataMessageGenerator.generate(tel_no.getBytes()));
			outputStream.write(netMessageGenerator.generate().encode());

			NetMessageFactory nmf = NetMessageFactory.getInstance();
			NetMessage message = nmf.getNetMessage(inputStream);
			message = filterError(message);

			List<DataMessage> list = message.getDataMessage();

			DataMessage dm = list.get(0);
			DataMessage dm1 = list.get(1);
			byte[] authcodeHash = dm1.getContentBytes();
			
			System.out.println("time = " + authcodeHash.length);

			System.out.println("인증코드: " + new String(dm.getContentBytes()));
			System.out.println("유효시간: " + ByteUtils.bytesToInt(dm1.getContentBytes(), 0));
			
			return new String(dm.getContentBytes());
		}finally {
			try {
				s.close();
			}catch(IOException e) {
				
			}
		}
	}

/**
 * Each runner builds its own ConnectTest, so threads never share a session field. It makes
 * workCount sequential requests and stops at the first IOException; an IllegalStateException from
 * filterError is not caught and ends the thread.
 */
public static class TestRunner implements Runnable{
	int workCount;
	
	
	public TestRunner(int workCount) {
		super();
		this.workCount = workCount;
	}



	public void run(){
		try {
			
			ConnectTest cl = new ConnectTest(System.getProperty("relay.address", "203.0.113.11"), Integer.getInteger("relay.port", 9013));
			for(int i=0;i<workCount;i++){
				String authCode = cl.getAuthCode("1234561233456", "12345".getBytes(), "KT", "010-000-0000");
				System.out.println("[" + Thread.currentThread().getName() + "](" + i + ") 인증코드: " + authCode);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
	

	/**
	 * Makes two round trips on one TLS connection. The type 2 reply's first field is the
	 * certificate. Its SHA-256 digest is then sent as type 4, and the server must echo userId
	 * back. The certificate is returned only after that echo matches.
	 */
	public byte[] getCertificate(String userId, byte[] pin) throws IOException {
		Socket s = new Socket(address, port);
		
		byte[] certificate = null;
		
		try {
			TlsClient client = getTlsClient(s);
			InputStream inputStream = client.getInputStream();
			OutputStream outputStream = client.getOutputStream();

			NetMessageGenerator gen;
			gen = new NetMessageGenerator();
			gen.setType(2);
			gen.addDataMessage(DataMessageGenerator.generate(userId.getBytes()));
			gen.addDataMessage(DataMessageGenerator.generate(pin));

			outputStream.write(gen.generate().encode());		
			
			NetMessageFactory nmf = NetMessageFactory.getInstance();
			NetMessage message = nmf.getNetMessage(inputStream); 
			message = filterError(message);
			
			DataMessage dataMessage = (DataMessage)message.getDataMessage().get(0);	
			certificate = dataMessage.getContentBytes();
		
			SGMessageDigest md;
			try {
				// SGCryptoException is wrapped so the method keeps its IOException signature.
				md = new SGMessageDigest("SHA-256");
			} catch (SGCryptoException e) {
				throw new IOException(e);
			}
			md.update(certificate);
			byte[] md_data = md.digest();

			gen = new NetMessageGenerator();
			gen.setType(4);
			gen.addDataMessage(DataMessageGenerator.generate(md_data));
			outputStream.write(gen.generate().encode());
			
			message = nmf.getNetMessage(inputStream); 
			message = filterError(message);
			dataMessage = (DataMessage)message.getDataMessage().get(0);
			byte[] data = dataMessage.getContentBytes();
			// Both sides are decoded with the platform default charset; any byte difference
			// triggers the IOException below with a printable dump of data.
			if(!userId.equals(new String(data))) {
				throw new IOException("Illegal Confirm Message: data=" + StringUtils.bin2printstr(data));
			}
		}finally {
			try {
				s.close();
			}catch(IOException e) {
				
			}
		}
		
		return certificate;
	}

	/**
	 * Sends type 3 with four fields in the order userId, pin, cert, encpri, and returns the raw
	 * bytes of the reply's first field.
	 */
	public byte[] sendCertificate(String userId, byte[] pin, byte[] cert, byte[] encpri) throws IOException {

		Socket s = new Socket(address, port);
		
		try {
			TlsClient client = getTlsClient(s);
			InputStream inputStream = client.getInputStream();
			OutputStream outputStream = client.getOutputStream();

			NetMessageGenerator netMessageGenerator = new NetMessageGenerator();
			netMessageGenerator.setType(3);
			netMessageGenerator.addDataMessage(DataMessageGenerator.generate(userId.getBytes()));
			netMessageGenerator.addDataMessage(DataMessageGenerator.generate(pin));
			netMessageGenerator.addDataMessage(DataMessageGenerator.generate(cert));
			netMessageGenerator.addDataMessage(DataMessageGenerator.generate(encpri));
			outputStream.write(netMessageGenerator.generate().encode());

			NetMessageFactory nmf = NetMessageFactory.getInstance();
			NetMessage message = nmf.getNetMessage(inputStream); 
			message = filterError(message);

			DataMessage dm = (DataMessage)message.getDataMessage().get(0);

			System.out.println("인증코드: " + new String(dm.getContentBytes()));
			return dm.getContentBytes();
		}finally {
			try {
				s.close();
			}catch(IOException e) {
				
			}
		}
	}

	
	/**
	 * Runs the TLS handshake over the socket's raw streams, with ServerValidVerifyer checking the
	 * server. It stores the resulting session for the next call on this instance.
	 */
	private TlsClient getTlsClient(Socket s) throws IOException{
		s.setKeepAlive(true);
		TlsClient client = new TlsClient(s.getInputStream(), s.getOutputStream());
		client.setSession(session);
		session = client.connect(null, new ServerValidVerifyer());
		
		return client;
	}

	
	/**
	 * Returns any non-error message unchanged. For an error reply, the first field is read as the
	 * code using the default charset and the second as a UTF-8 description.
	 */
	public  NetMessage filterError(NetMessage message){
		// type 21 is the server's error response: code and UTF-8 description
		if(message.getNetHeader().getType() != 21) {
			return message;
		}
		
		List<DataMessage> list = message.getDataMessage();
		
		String errorCode = new String(list.get(0).getContentBytes());
		String errorDesc = null;
		try {
			errorDesc = new String(list.get(1).getContentBytes(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Should UTF-8 decoding fail, errorDesc stays null and the exception text ends in
			// "null".
			e.printStackTrace();
		}
		
		// For example, code "E01" with description "bad pin" gives the text "E01 ERROR: bad pin".
		throw new IllegalStateException(new StringBuilder(errorCode).append(" ERROR: ").append(errorDesc).toString());
	}
  }

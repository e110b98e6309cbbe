package zenvetia.core.verify;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.pkcs7.ContentInfo;
import zenvetia.core.crypto.pkcs7.IssuerAndSerialNumber;
import zenvetia.core.crypto.pkcs7.SignedData;
import zenvetia.core.crypto.pkcs7.SignerInfo;
import java.security.Signature;
import zenvetia.core.provider.ZenveTia;

/**
 * JAR 파일 서명검증 api
 * <pre>
 *  1. 서명한 jar 파일에서 META-INF/*.SF 파일 목록을 읽어서 목록에 저장한다.
 *  2. 목록에서 서명 정보(SF, RSA) 파일을 추출해서 차례대로 서명검증을 수행한다.
 *  3. 서명검증 실패시 전체 서명검증 결과는 실패가 된다.
 * </pre>
 */
public final class JarVerifier
{
   static
   {
      ZenveTia.addProvider();
   }

   private JarFile jarFile = null;

   private static final Attributes.Name DIGEST_MANIFEST_ATTR = new Attributes.Name("SHA-256-Digest-Manifest");
   private static final Attributes.Name DIGEST_ATTR = new Attributes.Name("SHA-256-Digest");

   /**
    * jar 파일에 포함된 타입 Class 의 instance 를 받아서 서명검증을 수행
    * <pre>
    *  1. 인자로 받은 Class 의 instance 를 통해 jar 파일을 제어하는 java.util.jar.JarFile 객체를 받아온다.
    *  2. 전체 jar 파일 엔트리를 검색하면서 전체 대상을 찾는다.
    *     2-1. 엔트리의 이름이 META-INF/ 로 시작하고, suffix 가 .SF 인 엔트리를 찾는다.
    *     2-2. 찾은 엔트리가 서명파일인 *.SF 파일이다. 이 엔트리를 서명목록에 추가한다.
    *  3. 서명목록을 검색하면서 서명검증을 수행한다.
    *     3-1. 서명목록의 엔트리를 읽어서 서명정보 파일(*.RSA) 을 찾아낸다.
    *     3-2. 서명정보를 ASN.1 디코딩해서 서명인증서와 서명값 등을 추출한다.
    *     3-3. 서명값을 서명인증서/서명 알고리즘으로 검증해서 유효성을 확인한다.
    *  4. 모든 서명에 대한 서명검증이 성공하면 이 jar 파일은 서명검증된 것이다.
    * </pre>
    * @param  clazz           클래스 객체, 이 클래스가 있는 jar 파일이 검증대상 파일이 된다.
    * @throws Exception       서명검증 중 예상치 못한 예외가 발생한 경우
    */
   public final void verifyJar(Class clazz) throws Exception
   {
      String clzName = clazz.
            getName().
            replace('.', '/').
            trim();
      String clzFullName = "/"+clzName+".class";

      URL clazzURL = clazz.getResource(clzFullName);

      if (clazzURL == null)
      {
         throw new Exception(clzFullName+" not found");
      }

      jarFile = ((JarURLConnection)clazzURL.openConnection()).getJarFile();
      List sigNameList = new ArrayList();

      for (Enumeration jarEntries=jarFile.entries(); jarEntries.hasMoreElements();)
      {
         JarEntry jEntry = (JarEntry)jarEntries.nextElement();
         String s = jEntry.getName();
         InputStream in = jarFile.getInputStream(jEntry);

         // reading it through the verifying JarFile checks the entry against the manifest digests
         // that the signature files sign; only the manifest and signature files carry no signer
         readStream(in);
         in.close();
         if (jEntry.getCodeSigners() == null && !jEntry.isDirectory() && !s.equals(JarFile.MANIFEST_NAME)
               && !(s.lastIndexOf('/') == 8 && s.startsWith("META-INF/") && (s.endsWith(".SF") || s.endsWith(".RSA"))))
         {
            throw new SecurityException("jar is unsigned.");
         }

         if (s.startsWith("META-INF/") && s.endsWith(".SF"))
         {
            StringTokenizer token = new StringTokenizer(s, "/");
            int i = token.countTokens();
            String[] strArray = new String[i];
            while (token.hasMoreElements())
            {
               strArray[0] = (String)token.nextElement();
            }
            if (i == 2)
            {
               s = strArray[0];
               if (s != null)
               {
                  s = s.substring(0, s.length()-3);
                  sigNameList.add(s);
               }
            }
         }
      }

      int sigCount = sigNameList.size();
      String sigName;
      int verifyCount = 0;

      for (Iterator sigNames = sigNameList.iterator(); sigNames.hasNext();)
      {
         sigName = (String)sigNames.next();

         if (!verifySignature(sigName))
         {
            throw new SecurityException("jar is unsigned.");
         }

         verifyCount++;
      }

      if (verifyCount == 0)
      {
         throw new SecurityException("jar is unsigned.");
      }

      if (verifyCount != sigCount)
      {
         throw new SecurityException("jar is unsigned.");
      }

      System.out.println("jar verified.");
   }

   private static byte[] readStream(InputStream in) throws IOException
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream(10240);
      byte[] buf = new byte[10240];
      int readCnt;

      while ((readCnt = in.read(buf)) != -1)
      {
         out.write(buf, 0, readCnt);
      }

      return out.toByteArray();
   }

   private boolean verifySignature(String name) throws IOException, Asn1Exception
   {
      String pkcs7SignatureName = "META-INF/"+name+".RSA";
      JarEntry jEntry = jarFile.getJarEntry(pkcs7SignatureName);

      if (jEntry == null)
      {
         throw new SecurityException();
      }

      InputStream in = jarFile.getInputStream(jEntry);
      byte[] pkcs7Data = readStream(in);
      ContentInfo cInfo = null;

      try
      {
         cInfo = new ContentInfo(pkcs7Data);
      }
      catch (Exception e)
      {
         return false;
      }

      SignedData signedData = new SignedData(cInfo.getContent().encode());
      Set certs = signedData.getCertificates();
      Iterator signerInfoIter = signedData.getSignerInfos().iterator();
      SignerInfo signerInfo;
      boolean result = false;

      while (signerInfoIter.hasNext())
      {
         signerInfo = (SignerInfo)signerInfoIter.next();

         try
         {
            X509Certificate x509cert = null;
            for (Iterator certIter = certs.iterator(); certIter.hasNext();)
            {
               X509Certificate cert = (X509Certificate)certIter.next();
               if (signerInfo.getIssuerAndSerialNumber().equals(new IssuerAndSerialNumber(cert)))
                  x509cert = cert;
            }
            // an rsaEncryption signer signs with its digest algorithm and PKCS#1 v1.5
            String sigAlg = signerInfo.getSignatureAlgorithm();
            if (sigAlg.equals("RSA"))
               sigAlg = signerInfo.getDigestAlgorithm()+"withRSA";
            Signature sig = Signature.getInstance(sigAlg, ZenveTia.getProviderName());

            byte[] toBeSigned = signerInfo.getToBeSigned();

            sig.initVerify(x509cert.getPublicKey());
            // without signed attributes the signer signs the signature file itself
            sig.update(toBeSigned != null ? toBeSigned : readStream(jarFile.getInputStream(jarFile.getJarEntry("META-INF/"+name+".SF"))));

            result = sig.verify(signerInfo.getSignature());
         }
         catch (Exception e)
         {
            return false;
         }
      }

      return result;
   }
}

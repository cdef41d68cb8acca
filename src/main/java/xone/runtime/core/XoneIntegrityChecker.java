/*
 * Checks a signed XML manifest and then checks individual files against it. The constructor reads
 * every "file" entry under "filelist", stores its name and Base64 hash in m_files, and verifies
 * the "signature" text with the key from the embedded "certinfo" certificate; a failed check
 * throws SecurityException, so only verified manifests produce an instance. checkFileIntegrity
 * then resolves a path to its manifest name, hashes the file on disk once and caches the outcome
 * in that entry's XoneFileInfo.
 */
package xone.runtime.core;

import com.pelvera.xml.XmlDocument;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Hashtable;

import javax.security.cert.X509Certificate;

import xone.utils.Base64;

public class XoneIntegrityChecker {
	private XmlDocument m_doc;
	/**
	 * Keyed by the manifest "name" attribute; a duplicate name keeps only its last entry, though
	 * every entry's hash still feeds the signed digest.
	 */
	private Hashtable<String,XoneFileInfo> m_files;
	private boolean m_bSignatureChecked;
	
	public XoneIntegrityChecker(XmlDocument Source) {
		m_doc = Source;
		m_files = new Hashtable<String, XoneFileInfo>();
		// The file table is created first because checkDocumentSignature fills it while building
		// the digest.
		if(!checkDocumentSignature())
			throw new SecurityException("Error checking file signature.");
		m_bSignatureChecked = true;
	}
	
	public boolean signatureChecked() {
		return m_bSignatureChecked;
	}
	
	private boolean checkDocumentSignature() {
		boolean bResult = false;
		try {
			PublicKey pkey = null;
			XmlNode xsgn = m_doc.getRootNode().SelectSingleNode("signature");
			String strAlg = xsgn.getAttrValue("algorithm");
			Signature algorithm = null;
			String strAlgName = null;
			// Only "SHA1" and "SHA256" map to an RSA signature algorithm; any other value, or a
			// missing attribute, makes the check fail.
			if(strAlg.equals("SHA1")) {
				strAlgName = "SHA1withRSA";
			} else if(strAlg.equals("SHA256")) {
				strAlgName = "SHA256withRSA";
			}
			else
				return false;

			algorithm = Signature.getInstance(strAlgName);
			
			// The verification key is taken from the embedded certificate, if present
			XmlNode xci = m_doc.getRootNode().SelectSingleNode("certinfo");
			// If there is no certificate or it fails to parse, pkey stays null; initVerify then
			// throws and the outer catch returns false.
			if(xci != null) {
				try {
					String strCertData = xci.getText();
					byte[] cert = Base64.decode(strCertData);
					X509Certificate xc = X509Certificate.getInstance(cert);
					pkey = xc.getPublicKey();
				} catch (Exception ex) {}
			}
			
			// The signed data is the SHA1 of all listed file hashes
			MessageDigest hp = MessageDigest.getInstance("SHA1");  
			XmlNode xfl = m_doc.getRootNode().SelectSingleNode("filelist");
			XmlNodeList xfiles = xfl.SelectNodes("file");
			// Hashes are fed in document order, so reordering the file entries changes the digest
			// and breaks the signature.
			for(int i=0;i<xfiles.count();i++) {
				XmlNode xf = xfiles.get(i);
				String strName = xf.getAttrValue("name");
				String strHash = xf.getAttrValue("hash-value");
				byte[] hash = Base64.decode(strHash);
				hp.update(hash);
				XoneFileInfo xfi = new XoneFileInfo();
				xfi.FileName = strName;
				xfi.FileHash = strHash;
				m_files.put(strName, xfi);
			}
			
			byte[] totalhash = hp.digest();
			String strSignature = xsgn.getText();
			byte[] signature = Base64.decode(strSignature);

			// The signature covers only the digest of the hashes, not the file contents; those are
			// checked later per file.
			algorithm.initVerify(pkey);
			algorithm.update(totalhash);
			bResult = algorithm.verify(signature);
		}
		catch(Exception ex) {
			bResult = false;
		}
		
		return bResult;
	}
	
	public boolean checkFileIntegrity(String FileName, String BasePath) {
		boolean bResult = false;
		String strBasePath = BasePath;
		if(!strBasePath.endsWith("/"))
			strBasePath += "/";
		// Turns an absolute path into a manifest name: base "/data/app" becomes "/data/app/", so
		// "/data/app/res/a.xml" gives "res/a.xml". Paths that are not listed return false.
		String strName = FileName.replace(strBasePath, "");
		if(m_files.containsKey(strName)) {
			try {
				XoneFileInfo xfi = m_files.get(strName);
				// The first check is cached, so a file changed after its first check keeps its
				// earlier result.
				if(xfi.IsChecked) {
					bResult = xfi.IsValid;
				}
				else {
					strName = strBasePath + strName;
					String strFileHash = generateFileHash(strName);
					xfi.IsValid = strFileHash.equals(xfi.FileHash);
					xfi.IsChecked = true;
					bResult = xfi.IsValid;
				}
				
			}
			catch(Exception ex) {}
		}
		return bResult;
	}
	
	/**
	 * Reads the file in 16 KB chunks into a SHA-1 digest and returns it Base64-encoded, matching
	 * the format of the manifest's hash-value attribute.
	 */
	private String generateFileHash(String FileName) throws Exception {
		MessageDigest hp = MessageDigest.getInstance("SHA1");  
		byte[] buf;
		InputStream inStream = null;
		String strResult = "";
		try  {
	    	File f = new File(FileName);
	    	inStream = new FileInputStream(f);
		    buf = new byte[16384];
		    int nBytes=0;
		    while(true)
		    {
			    nBytes = inStream.read(buf, 0, buf.length);
			    if(nBytes <= 0)
			    	break;
			    // Only hash the bytes actually read
			    byte[] tmp = buf;
			    if(nBytes < buf.length)
			    	tmp = Arrays.copyOf(buf,nBytes);
		    	hp.update(tmp);
		    }

		    byte[] ih = hp.digest();
		    strResult = Base64.encodeBytes(ih);
		}
		catch(Exception ex) {
			throw ex;
		}
		finally {
			if(inStream != null)
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return strResult;
	}
}

/*
 * Builds an X.509 v3 certificate with the BouncyCastle generator for a given public key, signed
 * with a given private key under a fixed issuer name. The subject name is a fixed prefix ending in
 * "CN=" with the caller's sn appended. The serial number and validity start both come from the
 * current time in milliseconds. Any exception is printed and the method returns null, so callers
 * must check the result.
 */
package com.android.cert;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;

public class BaseCert {	
	/**
	 * Issuer distinguished name written into every certificate this class generates.
	 */
	private String CA_ROOT_ISSUER       = "C=CN,ST=GD,L=GZ,O=RFID,OU=EXAMPLECORP,CN=GD_CAKC";
	/**
	 * Subject prefix; generateCert appends sn directly after "CN=", so sn becomes the common name.
	 */
	private String CA_DEFAULT_SUBJECT   = "C=CN,ST=GD,L=GZ,O=EXAMPLECORP,OU=EXAMPLECORP,CN=";
	/**
	 * Signature algorithm name passed to the generator; the signing key must therefore be an RSA
	 * private key.
	 */
	private String CA_SHA				= "SHA1WithRSA";
	private String CA_SM2				= "SM3WITHSM2";
	
	public X509Certificate generateCert(String sn, PublicKey pubKey, PrivateKey signPriKey)
	{
		X509Certificate cert = null;
	    try 
	    {
	    	//创建生成器
	    	X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();

	    	//设置序列号，需要不重复
	    	long currTime = new java.util.Date().getTime();
	    	// The serial is the same millisecond value used for notBefore, so two certificates
	    	// generated within one millisecond get the same serial.
	    	BigInteger serialNumber = BigInteger.valueOf(currTime);
	    	certGen.setSerialNumber(serialNumber);

	    	//设置颁发者DN
	    	certGen.setIssuerDN(new X500Principal(CA_ROOT_ISSUER));

	    	//设置有效期，单位：毫秒
	    	certGen.setNotBefore(new Date(currTime));
	    	certGen.setNotAfter(new Date(currTime + 864000000L));  //默认10天

	    	//设置使用者DN
	    	certGen.setSubjectDN(new X500Principal(CA_DEFAULT_SUBJECT + sn));

	    	//设置公钥
	    	certGen.setPublicKey(pubKey);

	    	//设置签名算法
	    	certGen.setSignatureAlgorithm(CA_SHA);

	    	//生成X.509证书
	    	cert = certGen.generateX509Certificate(signPriKey); 

	    } catch (Exception e) {
	    	// Failures are only printed to stdout; cert stays null and that null is what gets
	    	// returned.
	    	System.out.println(e.getClass()+e.getMessage());   
	    }	
	    return cert;
	}
}

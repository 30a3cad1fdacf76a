/*
 * Mutable holder for license data: the license text, a parent token, a hash and a public key, each
 * filled through setters.
 */
package com.dalvevia.scanner.api.authentication;

import java.util.Optional;

public class DalveviaLicenseData {
	private String license;
	private String parentToken; 
	private String hash;
	private String publicKey;
	
	public void setLicense(String license) {
		this.license = license;
	}
	public void setParentToken(String parentToken) {
		this.parentToken = parentToken;
	}
	public void setHash(String hash) {
		this.hash = hash;
	}
	public String getParentToken() { 
		return parentToken;
	}
	/**
	 * Only the public key is wrapped in an Optional; the other getters return null when their
	 * field was never set.
	 */
	public Optional<String> getPublicKey() {
		return Optional.ofNullable(publicKey);
	}
	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}
	public String getLicense() {
		return license;
	}	
	public String getHash() {
		return hash;
	}
}

package com.dalvevia.scanner.api.authentication;

/**
 * Licence data answered by "api/account/token".
 */
public class LicenseToken extends DalveviaLicenseData {
}

package com.sg.welleza.api.crypto;

/**
 * The settings of one kind of certificate validation (CRLValidateParameter, OCSPValidateParameter).
 */
public interface ValidateParameter {
}

package com.sg.welleza.api.cmp;

/**
 * PKIBody tags (RFC 2510/4210) of the messages the commands send and receive.
 */
public interface PKIMessageType {

	/**
	 * The values are the PKIBody CHOICE tags and must match them exactly.
	 */
	int IR = 0;
	int IP = 1;
	int KUR = 7;
	int KUP = 8;
	int KRR = 9;
	int KRP = 10;
	int RR = 11;
	int RP = 12;
	/** CMPv1 confirmation (PKIConfirmContent) */
	int CONF = 19;
	int GENM = 21;
	int GENP = 22;
	int ERROR = 23;
}

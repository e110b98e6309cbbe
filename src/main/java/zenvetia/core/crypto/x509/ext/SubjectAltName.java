/*
 * Decodes a subject alternative name extension into up to six fields: an email string, a surname
 * (sn), a directory-name attribute value (rname), a name, a hash algorithm name and the VID bytes.
 * The byte[] constructor walks the decoded entries by position and rolls an offset back whenever
 * an optional entry fails to parse. The Object constructor picks a layout from the entry count and
 * passes the tagged entries to parsingRNameAndVid. Fields that no path fills stay null, and the
 * getters and toString report them as such.
 */
package zenvetia.core.crypto.x509.ext;

import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1Primitive;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.Asn1Tagged;
import zenvetia.core.crypto.asn1.ObjectIdentifier;
import zenvetia.core.crypto.asn1.PrintableString;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.asn1.Set2;
import zenvetia.core.crypto.asn1.Utf8String;
import zenvetia.core.crypto.x509.Extension;
import zenvetia.core.provider.oid.OID;

/**
* <p>
* Java interface of SubjectAltName.
* </p>
* 
*/

public class SubjectAltName extends Extension {
	private String val;
	private String email;
	private String sn;
	private String rname;
	private String name;
	private String hashAlgo;
	private byte[] VID;
	
	public SubjectAltName(String authority) {
	}

	/**
	 * Any exception inside the outer try is swallowed, so a malformed value still constructs an
	 * object with only the fields parsed before the failure.
	 */
	public SubjectAltName(byte[] derSubAltName) throws Asn1Exception {
		super(derSubAltName);
		
		// The decoded extension's components are read positionally, as extnID, then an optional
		// criticality flag, then the extnValue octets.
		try {
			ObjectIdentifier extnID = (ObjectIdentifier) components.elementAt(0);
			extnID.format();
				
			byte[] oct;
			// If a criticality flag sits at index 1, the cast fails and the octets are taken from
			// index 2 instead.
			try {
				oct = ((Asn1OctetString) components.elementAt(1)).getOctets();
			}
			catch(ClassCastException ce) {	
				oct = ((Asn1OctetString) components.elementAt(2)).getOctets();	
			}
			
			Sequence v1 =  (Sequence) Asn1Object.decode(oct);
			Vector altnames =  v1.getComponents();		
				
			// each optional entry advances the offset only when it was parsed
			int offset = 0;
			try {
				Asn1Primitive e = (Asn1Primitive) altnames.elementAt(offset++);			
				this.email = new String(e.getBytes());
			}
			catch(Exception e) {
				// Undoing the increment makes the next block read the same entry. For example,
				// when entry 0 is tagged rather than primitive, offset returns to 0.
				offset--;
			}
			
			try {
				Asn1Tagged o = (Asn1Tagged) altnames.elementAt(offset++);
			
				// Tag 4 carries an encoded Name, whose first attribute of its first relative name
				// supplies rname. Tag 0 carries a nested tagged structure whose inner tag-0
				// PrintableString becomes sn.
				if(o.getTagNumber() == 4) {					
					// The tagged content is re-encoded and decoded again so it can be read as a
					// plain Sequence.
					Sequence dnSequence = (Sequence) Asn1Object.decode(o.getContent().encode());
					Set2 relativeName = (Set2) dnSequence.getComponents().elementAt(0);
					Sequence attributeTypeAndValue = (Sequence) relativeName.getComponents().elementAt(0);
					Vector vector = attributeTypeAndValue.getComponents();
					vector.elementAt(0);
					Asn1Object value = (Asn1Object) vector.elementAt(1);
					
					// Only UTF8String and PrintableString values are handled; any other type
					// throws ClassCastException, which rolls the offset back.
					if(value instanceof Utf8String) {
						this.rname = ((Utf8String) value).asString();
					}
					else {
						this.rname = ((PrintableString) value).asString();
					}
				}
				else if(o.getTagNumber() == 0) {
					Vector temp = o.getComponents();
					temp.elementAt(0);
					
					Asn1Tagged partyName = (Asn1Tagged) temp.elementAt(1);
					if(partyName.getTagNumber() == 0) {
						Vector nameVector = partyName.getComponents();
						
						this.sn = ((PrintableString) nameVector.elementAt(0)).asString();
					}
				}
			}
			catch(Exception e) {
				offset--;
			}
			
			// This second optional block fills only sn, and only from tag-0 entries; on failure
			// the offset is rolled back as before.
			try {
				Asn1Tagged o = (Asn1Tagged) altnames.elementAt(offset++);
							
				if(o.getTagNumber() == 0) {										
					Vector temp = o.getComponents();
					temp.elementAt(0);
					
					Asn1Tagged partyName = (Asn1Tagged) temp.elementAt(1);
					if(partyName.getTagNumber() == 0) {
						Vector nameVector = partyName.getComponents();	
						
						this.sn = ((PrintableString) nameVector.elementAt(0)).asString();
					}
				}
				
			}
			catch(Exception e) {
				offset--;
			}
			
			// The entry at the final offset is required: a failure here goes straight to the outer
			// catch, leaving name, hashAlgo and VID null.
			Asn1Tagged otherName = (Asn1Tagged) altnames.elementAt(offset);
			if(otherName.getTagNumber() == 0) {
				Vector v = otherName.getComponents();
				v.elementAt(0);
				
				Asn1Tagged partyName = (Asn1Tagged) v.elementAt(1);
				if(partyName.getTagNumber() == 0) {
					
					// The inner sequence holds the name string at index 0. At index 1 it holds
					// nested sequences leading to a hash-algorithm sequence, whose element 0
					// carries the algorithm OID and element 1 a tagged octet string with the VID.
					Sequence otherNameSequence = (Sequence) Asn1Object.decode(partyName.getContent().encode());
					
					Vector nvector = otherNameSequence.getComponents();
					
					Asn1Object rName =(Asn1Object)nvector.elementAt(0);
					if(rName instanceof Utf8String) {
						try {
							this.name = ((Utf8String) rName).asString();
						}
						catch(NullPointerException npe) {
							this.name="";
						}
					}
					else {
						this.name = ((PrintableString) rName).asString();
					}
					
					Sequence s = (Sequence) nvector.elementAt(1);
					s = (Sequence) s.getComponents().elementAt(0);
					
					nvector = s.getComponents();
					nvector.elementAt(0);
					
					Sequence hashAlgor = (Sequence) nvector.elementAt(1);
					
					Vector hashAlgs = hashAlgor.getComponents();
					s = (Sequence) hashAlgs.elementAt(0);
					
					Vector vector = s.getComponents();
					ObjectIdentifier hashAlgorithm = (ObjectIdentifier) vector.elementAt(0);
					// The dotted OID text is mapped to an algorithm name through OID.getAlgName.
					this.hashAlgo = OID.getAlgName(hashAlgorithm.format());
					
					Asn1Tagged vid = (Asn1Tagged) hashAlgs.elementAt(1);
					vector = vid.getComponents();
					
					Asn1OctetString oidata = (Asn1OctetString) vector.elementAt(0);
					this.VID = oidata.getOctets();
				}
			}									
					
		}
		catch(Exception e) {
		}
	}

	/**
	 * The superclass must leave the extnValue octets in value. Unlike the byte[] constructor, cast
	 * failures propagate here, and any entry count other than 1, 2 or 4 throws Asn1Exception.
	 */
	public SubjectAltName(Object subAltName) throws Asn1Exception {
		super(subAltName);
		
		Sequence v1 = (Sequence) Asn1Object.decode(value);
		Vector altnames =  v1.getComponents();
		
		if(altnames.size() == 1) {
			parsingRNameAndVid(altnames.elementAt(0));
		}
		else if(altnames.size() == 2) {		
			Asn1Primitive e = (Asn1Primitive) altnames.elementAt(0);			
			this.email = new String(e.getBytes());
			
			parsingRNameAndVid(altnames.elementAt(1));
		}
		else if(altnames.size() == 4) {
			Asn1Primitive e = (Asn1Primitive) altnames.elementAt(0);			
			this.email = new String(e.getBytes());
		
			// Entry 1 of the four-entry layout is read but not stored.
			altnames.elementAt(1);
			
			Asn1Tagged o = (Asn1Tagged) altnames.elementAt(2);
			Vector vector = o.getComponents();
		
			// surname attribute type
			ObjectIdentifier eDIPartyNameType1 = (ObjectIdentifier) vector.elementAt(0);
			// The surname is taken only when the attribute type matches and the next element
			// carries tag 0.
			if(eDIPartyNameType1.format().equals("2.5.4.4")) {
				Asn1Tagged c = (Asn1Tagged) vector.elementAt(1);
				
				if(c.getTagNumber() == 0) {
					Vector temp = c.getComponents();
					PrintableString sn = (PrintableString) temp.elementAt(0);
					this.sn = sn.asString();
				}
			}
			
			parsingRNameAndVid(altnames.elementAt(3));
		}
		else {
			throw new Asn1Exception("Bad SubjectAltName info...");
		}
	}
	
	/**
	 * Tag 0 sets name, plus hashAlgo and VID when present; tag 4 sets rname. Other tags change
	 * nothing, and a non-tagged object throws Asn1Exception.
	 */
	private void parsingRNameAndVid(Object object) throws Asn1Exception  {
		if(object instanceof Asn1Tagged) {
 			Asn1Tagged tagged = (Asn1Tagged) object;
 			Vector vec = null;
 			if(tagged.getTagNumber() == 0) {
 				tagged.getComponents().elementAt(0);

 				// Unlike the byte[] path, the tagged components are used directly, with no
 				// re-encode and decode step.
 				Sequence s = (Sequence) ((Asn1Tagged) tagged.getComponents().elementAt(1)).getComponents().elementAt(0);
 				
 					Object object1 = s.getComponents().elementAt(0);
					if(object1 instanceof Utf8String) {
						try {
							this.name = ((Utf8String) object1).asString();
						}
						catch(Exception e) {
							// A UTF8String that fails to convert leaves name as the empty string
							// rather than null.
							this.name = "";
						}
					}
					else if(object1 instanceof PrintableString) {
						this.name = ((PrintableString) object1).asString();
					}
					
					// With a single element, only the name is present, so hashAlgo and VID remain
					// null.
					if(s.getComponents().size() > 1) {

 					Sequence nvector = (Sequence) s.getComponents().elementAt(1)	;
 					nvector = (Sequence) nvector.getComponents().elementAt(0);
 					
 					//  hashAlgorithm
 					nvector.getComponents().elementAt(0);
					Sequence hashAlgor = (Sequence) nvector.getComponents().elementAt(1);
					Vector hashAlgs = hashAlgor.getComponents();
					Sequence s1 = (Sequence) hashAlgs.elementAt(0);
					
					vec = s1.getComponents();
					ObjectIdentifier hashAlgorithm = (ObjectIdentifier) vec.elementAt(0);
					this.hashAlgo = OID.getAlgName(hashAlgorithm.format());
					
					//  vid
					tagged = (Asn1Tagged) hashAlgs.elementAt(1);
					vec = tagged.getComponents();
					Asn1OctetString oidata = (Asn1OctetString) vec.elementAt(0);
					this.VID = oidata.getOctets();
				}
			}
			else if(tagged.getTagNumber() == 4) {
				// Only the first attribute of the first relative name is read; other attributes
				// are ignored.
				Sequence dnSequence = (Sequence) tagged.getComponents().elementAt(0);
				
				Set2 relativeName = (Set2) dnSequence.getComponents().elementAt(0);
				Sequence attributeTypeAndValue = (Sequence) relativeName.getComponents().elementAt(0);
				Vector vector = attributeTypeAndValue.getComponents();
				
				Object value = vector.elementAt(1);
				if(value instanceof Utf8String) {
					this.rname = ((Utf8String) value).asString();
				}
				else {
					this.rname = ((PrintableString) value).asString();
				}
			}
		}
		else {
			throw new Asn1Exception("Bad SubjectAltName info... parsingRNameAndVid error.");
		}
	}
	
	public String getEmail() {
		// The string getters return fresh String copies or null.
		return (this.email != null) ? new String(this.email) : null;
	}
	
	public String getSn() {
		return (this.sn != null) ? new String(this.sn) : null;
	}
	
	public String getRName() {
		return (this.rname == null) ? null : new String(this.rname);
	}
	
	public String getName() {
		return (this.name == null) ? null : new String(this.name);
	}	
	
	public String getHashAlgo() {
		return (this.hashAlgo == null) ? null : new String(this.hashAlgo);		
	}
	
	/**
	 * The stored array itself is returned, so changes made by the caller alter this object's VID.
	 */
	public byte[] getVID() {
		return this.VID;
	}
	
	@Override
	public String toString() {
		String info = "\nSubject Alternative Name extension:\n";

		// StringBuffer.append writes a null field as the text "null", so every field always gets
		// its own line.
		info = new StringBuffer(info).append("\t").append(email).append("\n").toString();
		info = new StringBuffer(info).append("\t").append(sn).append("\n").toString();
		info = new StringBuffer(info).append("\t").append(rname).append("\n").toString();
		info = new StringBuffer(info).append("\t").append(name).append("\n").toString();
		info = new StringBuffer(info).append("\t").append(hashAlgo).append("\n").toString();
		info = new StringBuffer(info).append("\t").append((VID == null) ? null : toHexString(VID)).append("\n").toString();
		
		return info;
	}
	
	/**
	 * Each byte is shifted into 0..255 and written as two lowercase hex digits. For example,
	 * {0x0A, (byte)0xFF} gives "0a" (10 < 16, zero-padded) then "ff" (-1 + 256 = 255), i.e.
	 * "0aff"; an empty array gives "".
	 */
	public static String toHexString(byte[] bytes) {
		String s = "";
		int i, d;
	
		for(i=0; i<bytes.length; i++) {
			d = bytes[i];
			if(d < 0) d += 256;
			if(d < 16) s = new StringBuffer(s).append("0").append(Integer.toHexString(d)).toString();
			else s = new StringBuffer(s).append(Integer.toHexString(d)).toString();
		}
		return s;
	}
}

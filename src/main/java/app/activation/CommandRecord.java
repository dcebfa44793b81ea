/*
 * Holds six fields of a command: product type, status, updater type, identity name, payload and
 * sequence. It compares by value and prints as a bracketed list. The class is package-private, and
 * update overwrites every field at once, so one record can be reused for a later command.
 */
package app.activation;

import app.bridge.model.AstStatus;
import app.bridge.model.ProductType;
import app.bridge.model.UpdaterType;

class CommandRecord {
	
	ProductType status;
	AstStatus   resultCode;
	UpdaterType version;
	String identityName;
	String payload;
	int sequence;
	
	public CommandRecord() { }
		
	public CommandRecord(ProductType status,
                         AstStatus resultCode, UpdaterType version,
                         String identityName, String payload, int sequence) {
		this.status = status;
		this.resultCode = resultCode;
		this.version = version;
		this.identityName = identityName;
		this.payload = payload;
		this.sequence = sequence;
	}
	
	/**
	 * All six fields are replaced together; no field keeps its old value, and nulls are stored as
	 * given.
	 */
	public void update(ProductType status,
                       AstStatus resultCode,UpdaterType astResultData,
                       String identityName, String payload, int seq) {
		this.status = status;
		this.resultCode = resultCode;
		this.version = astResultData;
		this.identityName = identityName;
		this.payload = payload;
		this.sequence = seq;	
	}

	@Override
 public boolean equals(Object obj) {
        if(!(obj instanceof CommandRecord)){
            return false;
        } else {
            CommandRecord other = ((CommandRecord)obj);
            // Precondition: resultCode, version and status of this record must be set, or this
            // throws NullPointerException. identityName and payload may be null, and a null
            // matches only another null.
            return  resultCode.equals(other.resultCode) &&
                    (identityName!=null?identityName.equals(other.identityName):other.identityName==null) &&
                    (payload!=null?payload.equals(other.payload):other.payload==null) &&
                     version.equals(other.version) &&
                     status.equals(other.status) &&
                     sequence ==other.sequence;
        }
    }
	
	/**
	 * identityName and payload may be null here. status and version are not mixed in, so
	 * records differing only in those share a hash, which keeps equal records hashing equally.
	 */
	@Override
	public int hashCode() {
		int hash = 17;
		// resultCode must be non-null here, as in equals.
		hash = 31 * hash + resultCode.hashCode();
		hash = 31 * hash + (identityName == null ? 0 : identityName.hashCode());
		hash = 31 * hash + (payload == null ? 0 : payload.hashCode());
		hash = 31 * hash + (identityName == null ? 0 : identityName.hashCode());
		// sequence is added as-is, so two records differing only by sequence 1 versus 2 get hashes
		// exactly one apart.
		hash = 31 * hash + sequence;
		return hash;
	}
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		// Null fields print as "null"; for example, a record with a null payload and sequence 3
		// ends with ", null, 3]".
		buf.append("[").append(status).append(", ").append(resultCode).append(", ");
		buf.append(version).append(", ").append(identityName).append(", ");
		buf.append(payload).append(", ").append(sequence).append("]");
		return buf.toString();
	}
	
}

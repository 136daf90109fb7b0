package ice.ssl;

/**
 * This class provides information about certificate errors.
 */
public class CertificateErrorInfo {
	
	/** Provides information about a parsing error */
	public static final int PARSING_ERROR = 0;
	
	/** Provides information about not trusted CA */
	public static final int NOT_TRUSTED_CA = 1;
	
	/** Provides information about invalid signature or invalid certificate chain */
	public static final int INVALID_SIGNATURE = 2;
	
	/** Provides information about a certificate which may be not issued to the verified host */
	public static final int NOT_MATCHING_HOST_NAME = 3;
	
	/** Provides information about an expired certificate */
	public static final int EXPIRED_DATE = 4;
	
	/** Provides information about a certificate which isn't valid yet */
	public static final int NOT_YET_VALID_DATE = 5;
	
	/**
	 * id is one of the constants above. Every instance built in CertificateManager passes null for
	 * faulty and shouldBe.
	 */
	int id;
	String message;
	Object faulty;
	Object shouldBe;

	/**
	 * Package-private: only code in ice.ssl creates these.
	 */
	CertificateErrorInfo(int id, String message, Object faulty, Object shouldBe) {
		this.id = id;
		this.message = message;
		this.faulty = faulty;
		this.shouldBe = shouldBe;
	}
	
	/**
	 * @return id of error
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return message of error
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @return object which causes the error
	 */
	public Object getFaulty() {
		return faulty;
	}

	/**
	 * @return what the object should be look like
	 */
	public Object getShouldBe() {
		return shouldBe;
	}

}

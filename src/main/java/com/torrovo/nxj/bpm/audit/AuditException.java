package com.torrovo.nxj.bpm.audit;

/**
 * Represents any error occured during audit trail classification.
 */
public class AuditException extends Exception
{
	public AuditException()
	{
		super();
	}
	
	public AuditException(String message)
	{
		super(message);
	}
}

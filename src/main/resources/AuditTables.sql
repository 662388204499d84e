-- The audit trail's tables, for PostgreSQL. Every event is a row of BPM_Event;
-- its details are rows with the same idx in the table of its kind. The columns
-- stand in the order that the INSERTs of CommonAuditStorage, DefaultAuditStorage
-- and DB2AuditStorage give their values.

CREATE TABLE BPM_Event (
	idx VARCHAR(32) PRIMARY KEY,
	event VARCHAR(64) NOT NULL,
	event_time TIMESTAMP NOT NULL,
	username VARCHAR(255)
);

CREATE TABLE BPM_ProcessStarted (
	idx VARCHAR(32) NOT NULL REFERENCES BPM_Event,
	process_id VARCHAR(32) NOT NULL,
	process_label VARCHAR(255)
);

CREATE TABLE BPM_ProcessStopped (
	idx VARCHAR(32) NOT NULL REFERENCES BPM_Event,
	process_id VARCHAR(32) NOT NULL,
	process_label VARCHAR(255)
);

CREATE TABLE BPM_StatusAdded (
	idx VARCHAR(32) NOT NULL REFERENCES BPM_Event,
	process_id VARCHAR(32) NOT NULL,
	process_label VARCHAR(255),
	status_id VARCHAR(32) NOT NULL,
	status_label VARCHAR(255)
);

CREATE TABLE BPM_StatusRemoved (
	idx VARCHAR(32) NOT NULL REFERENCES BPM_Event,
	process_id VARCHAR(32) NOT NULL,
	process_label VARCHAR(255),
	status_id VARCHAR(32) NOT NULL,
	status_label VARCHAR(255)
);

CREATE TABLE BPM_PolicyExecuted (
	idx VARCHAR(32) NOT NULL REFERENCES BPM_Event,
	policy_id VARCHAR(32) NOT NULL,
	policy_label VARCHAR(255)
);

CREATE TABLE BPM_OperandUpdated (
	idx VARCHAR(32) NOT NULL REFERENCES BPM_Event,
	operand_id VARCHAR(32) NOT NULL,
	operand_label VARCHAR(255),
	large_value TEXT,
	index_value VARCHAR(4000)
);

CREATE TABLE BPM_OperandValues (
	idx VARCHAR(32) NOT NULL REFERENCES BPM_Event,
	operand_id VARCHAR(32) NOT NULL,
	operand_label VARCHAR(255),
	large_value TEXT,
	index_value VARCHAR(4000)
);

CREATE TABLE BPM_AclUpdated (
	idx VARCHAR(32) NOT NULL REFERENCES BPM_Event,
	object_id VARCHAR(32) NOT NULL,
	profile_type INTEGER NOT NULL,
	profile_name VARCHAR(255),
	engine_role VARCHAR(255)
);

-- Stand-in for the host platform: the host's parameters, orgs, admin orgs, user time zones, gray groups, no-code forms, short-message sends, operation logs and raised events.
CREATE TABLE IF NOT EXISTS t_bas_appparam (fappid VARCHAR(36) NOT NULL, forgid BIGINT NOT NULL, fkey VARCHAR(100) NOT NULL, fvalue VARCHAR(2000), PRIMARY KEY (fappid, forgid, fkey));
CREATE TABLE IF NOT EXISTS t_bas_publicparam (fkey VARCHAR(100) PRIMARY KEY, fvalue VARCHAR(2000));
CREATE TABLE IF NOT EXISTS t_bas_usertimezone (fuserid BIGINT PRIMARY KEY, ftimezone VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_org_org (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fparentid BIGINT DEFAULT 0 NOT NULL, fiscorporate CHAR(1) DEFAULT '0' NOT NULL, fenable CHAR(1) DEFAULT '1' NOT NULL);
CREATE TABLE IF NOT EXISTS t_perm_adminorg (fuserid BIGINT NOT NULL, forgid BIGINT NOT NULL, PRIMARY KEY (fuserid, forgid));
CREATE TABLE IF NOT EXISTS t_meta_grayuser (fuserid VARCHAR(36) NOT NULL, fappid VARCHAR(36) NOT NULL, fgraygroup VARCHAR(50), PRIMARY KEY (fuserid, fappid));
CREATE TABLE IF NOT EXISTS t_meta_grayinfo (fgraygroup VARCHAR(50) NOT NULL, fnumber VARCHAR(100) NOT NULL, PRIMARY KEY (fgraygroup, fnumber));
CREATE TABLE IF NOT EXISTS t_nocode_form (fnumber VARCHAR(100) PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_msg_smssend (fcount INT NOT NULL, fsuccess CHAR(1) NOT NULL);
CREATE TABLE IF NOT EXISTS t_log_appinfo (fopname VARCHAR(100), fuserid BIGINT, forgid BIGINT, foptime TIMESTAMP, fbizappid VARCHAR(36), fbizobjid VARCHAR(100), fopdescription VARCHAR(2000), fclienttype VARCHAR(50), fclientip VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_evt_trigger (fnumber VARCHAR(100), fparams CLOB, ftime TIMESTAMP);

-- License schema (H2). Booleans are CHAR(1) '1'/'0'; entry rows are keyed by fentryid with fid
-- pointing at the header; localized names live in <table>_l by flocaleid.

-- license files (lic_license). The object layer writes fproduct (field product) and fprodidid
-- (field prodid); fproductid and fprodid, the names the SQL of the service reads, follow them.
CREATE TABLE IF NOT EXISTS t_lic_license (
    fid BIGINT NOT NULL PRIMARY KEY,
    fsoftwarename VARCHAR(255),
    fsoftwarecode VARCHAR(255),
    fproductno VARCHAR(255),
    ftype VARCHAR(50),
    findustry VARCHAR(100),
    fproductversion VARCHAR(50),
    fprodinstcode VARCHAR(100),
    fproduct VARCHAR(100),
    fproductid VARCHAR(100) GENERATED ALWAYS AS (fproduct),
    fprodidid VARCHAR(100),
    fprodid VARCHAR(100) GENERATED ALWAYS AS (fprodidid),
    factivedate TIMESTAMP,
    fexpdate TIMESTAMP,
    fmodetype INT,
    fistemlic VARCHAR(10),
    fisshowwatermark VARCHAR(10),
    fscenetype VARCHAR(20),
    fctrlamountignoretime CHAR(1),
    fstop CHAR(1)
);

-- groups bought by a license, with seats and dates (entry lic_licensedetail of lic_license)
CREATE TABLE IF NOT EXISTS t_lic_licensedetail (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    fseq INT,
    fgroupid BIGINT,
    ftotalcount INT,
    fassignedcount INT,
    fremaincount INT,
    fbegindate TIMESTAMP,
    fenddate TIMESTAMP
);

-- modules bought by a license, with dates (entry lic_licensemodule of lic_license)
CREATE TABLE IF NOT EXISTS t_lic_licensemodule (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    fseq INT,
    fmoduleid BIGINT,
    fbegindate TIMESTAMP,
    fenddate TIMESTAMP
);

-- license groups (lic_group); ftype '1', '2', ...
CREATE TABLE IF NOT EXISTS t_lic_group (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    ftype VARCHAR(10)
);
CREATE TABLE IF NOT EXISTS t_lic_group_l (
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255),
    PRIMARY KEY (fid, flocaleid)
);

-- license modules (lic_module); fkit '1' marks a kit module
CREATE TABLE IF NOT EXISTS t_lic_module (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fkit CHAR(1)
);
CREATE TABLE IF NOT EXISTS t_lic_module_l (
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255),
    PRIMARY KEY (fid, flocaleid)
);

-- products (lic_isvprod, string ids), the ISV that owns each, and its module control version
CREATE TABLE IF NOT EXISTS t_lic_isvprod (
    fid VARCHAR(100) NOT NULL PRIMARY KEY,
    fisv VARCHAR(100),
    fprodname VARCHAR(255),
    fmodulectrlversion VARCHAR(20)
);
CREATE TABLE IF NOT EXISTS t_lic_isvprod_l (
    fid VARCHAR(100) NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255),
    PRIMARY KEY (fid, flocaleid)
);
-- business objects of a product (entry lic_isvprodobj of lic_isvprod)
CREATE TABLE IF NOT EXISTS t_lic_isvprodobj (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid VARCHAR(100),
    fseq INT,
    fbizobject VARCHAR(100)
);

-- license control config: groups and modules (e.g. '1001_mod;1002') of an app's object,
-- fversion 'curr' or 'latest'
CREATE TABLE IF NOT EXISTS t_lic_controlconfig (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbizapp VARCHAR(100),
    fbizobject VARCHAR(100),
    fversion VARCHAR(10),
    fconfig VARCHAR(2000)
);

-- circuit breakers ('ctrl', 'group', 'isvCtrl'); fstatus '1' is on
CREATE TABLE IF NOT EXISTS t_lic_circuitbreaker (
    fid BIGINT NOT NULL PRIMARY KEY,
    ftype VARCHAR(50),
    fstatus CHAR(1)
);

-- auth-code snapshots per group
CREATE TABLE IF NOT EXISTS t_lic_authcode (
    fid BIGINT NOT NULL PRIMARY KEY,
    fgroupid BIGINT,
    fauthcode VARCHAR(255),
    fbegindate TIMESTAMP,
    fenddate TIMESTAMP
);

-- user assignments to groups; fstatus '1' assigned, fsyncstatus '1' synced, '2' to sync, '4' released
CREATE TABLE IF NOT EXISTS t_lic_userlicensegroup (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuserid BIGINT,
    fgroupid BIGINT,
    fstatus VARCHAR(10),
    fsyncstatus VARCHAR(10),
    fsynclogid BIGINT,
    fassigntime TIMESTAMP,
    forgid BIGINT
);

CREATE TABLE IF NOT EXISTS t_lic_userbitmapindex (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbitmapindex INT
);

CREATE TABLE IF NOT EXISTS t_lic_usergroupdif (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuserid BIGINT,
    fuid BIGINT
);

-- seats given to a legal-person org for a group
CREATE TABLE IF NOT EXISTS t_lic_legalassign (
    fid BIGINT NOT NULL PRIMARY KEY,
    fgroupid BIGINT,
    forgid BIGINT,
    fassignednum INT,
    fusednum INT
);

CREATE TABLE IF NOT EXISTS t_lic_appgroup (
    fid BIGINT NOT NULL PRIMARY KEY,
    flicgroupid BIGINT,
    fbizapp VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS t_lic_appwhitelist (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbizapp VARCHAR(100)
);

-- forms of the development runtime config (lic_stddevcfg); fbizobjectid is the form
-- (bos_formmeta id) and fentitytypeid, which the SQL of the service reads, follows it; fstatus
-- 'true' when enabled
CREATE TABLE IF NOT EXISTS t_lic_standdevconfig (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbizobjectid VARCHAR(100),
    fentitytypeid VARCHAR(100) GENERATED ALWAYS AS (fbizobjectid),
    fstatus VARCHAR(10)
);

CREATE TABLE IF NOT EXISTS t_lic_reguserlog (
    fid BIGINT NOT NULL PRIMARY KEY,
    fopname VARCHAR(255),
    fopdescription VARCHAR(2000),
    foptime TIMESTAMP,
    fuserid BIGINT
);

CREATE TABLE IF NOT EXISTS t_lic_assignlog (
    fid BIGINT NOT NULL PRIMARY KEY,
    fopuserid BIGINT,
    foptime TIMESTAMP,
    fassignuserid BIGINT,
    fgroupid BIGINT,
    fstatus CHAR(1),
    fdescription VARCHAR(2000),
    foperate INT,
    foperatetype INT
);

CREATE TABLE IF NOT EXISTS t_lic_licensesynclog (
    fid BIGINT NOT NULL PRIMARY KEY,
    foperation VARCHAR(255),
    fdescription VARCHAR(2000),
    foperatedate TIMESTAMP,
    foperatorid BIGINT,
    fsuccess VARCHAR(10),
    fcompare VARCHAR(2000)
);

CREATE TABLE IF NOT EXISTS t_lic_licensesyncdetail (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuser VARCHAR(255),
    fphone VARCHAR(100),
    femail VARCHAR(255),
    fsuccess VARCHAR(10),
    freason VARCHAR(2000),
    foperation VARCHAR(255),
    fdescription VARCHAR(2000),
    flogtype VARCHAR(10),
    ftaskid BIGINT
);

CREATE TABLE IF NOT EXISTS t_lic_licchecklog (
    fid BIGINT NOT NULL PRIMARY KEY,
    ftraceid VARCHAR(100),
    fchecktime TIMESTAMP,
    fuserid BIGINT,
    fbizapp VARCHAR(100),
    fbizobject VARCHAR(100),
    fcancelmessage VARCHAR(2000)
);
-- lines of a check log (entry entryentity of lic_licchecklog)
CREATE TABLE IF NOT EXISTS t_lic_licchecklogentry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    fseq INT,
    fmessage VARCHAR(2000),
    flevel VARCHAR(20)
);

CREATE TABLE IF NOT EXISTS t_lic_licuselog (
    fid BIGINT NOT NULL PRIMARY KEY,
    fusedate TIMESTAMP,
    fgroupid BIGINT,
    fuserid BIGINT
);

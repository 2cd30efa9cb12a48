-- Stand-in for the host platform: the host's own tables (users, form and app metadata) and the id
-- sequence. Mapped for the object layer in entities/host.json.

CREATE SEQUENCE IF NOT EXISTS seq_id START WITH 1000000;

CREATE TABLE IF NOT EXISTS t_bos_user (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fusername VARCHAR(100) DEFAULT '',
    fphone VARCHAR(50) DEFAULT '',
    femail VARCHAR(100) DEFAULT '',
    fbirthday TIMESTAMP,
    fgender VARCHAR(10) DEFAULT '',
    fusertype VARCHAR(50) DEFAULT '',
    fenable CHAR(1) DEFAULT '1',
    fisforbidden CHAR(1) DEFAULT '0',
    fisactived CHAR(1) DEFAULT '0',
    fisregisted CHAR(1) DEFAULT '0',
    ffuid BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_bos_user_l (
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(200),
    PRIMARY KEY (fid, flocaleid)
);

CREATE TABLE IF NOT EXISTS t_meta_formdesign (
    fid VARCHAR(36) PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fmodeltype VARCHAR(50) DEFAULT '',
    fisv VARCHAR(50) DEFAULT '',
    fbizappid VARCHAR(36) DEFAULT '',
    fentityid VARCHAR(100) DEFAULT '',
    finheritpath VARCHAR(1000) DEFAULT '',
    ftablename VARCHAR(100) DEFAULT '',
    fdbroute VARCHAR(50) DEFAULT '',
    fanonymouscontrol CHAR(1) DEFAULT '0'
);

CREATE TABLE IF NOT EXISTS t_meta_formdesign_l (
    fid VARCHAR(36),
    flocaleid VARCHAR(20),
    fname VARCHAR(200),
    PRIMARY KEY (fid, flocaleid)
);

CREATE TABLE IF NOT EXISTS t_bos_metasign (
    fid VARCHAR(36) PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fsign VARCHAR(2000) DEFAULT ''
);

CREATE TABLE IF NOT EXISTS t_bos_devportal_bizapp (
    fid VARCHAR(36) PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fisv VARCHAR(50) DEFAULT '',
    fhomenum VARCHAR(100) DEFAULT '',
    fallvisible CHAR(1) DEFAULT '0',
    fdeploystatus VARCHAR(20) DEFAULT ''
);

CREATE TABLE IF NOT EXISTS t_bos_devportal_bizapp_l (
    fid VARCHAR(36),
    flocaleid VARCHAR(20),
    fname VARCHAR(200),
    PRIMARY KEY (fid, flocaleid)
);

CREATE TABLE IF NOT EXISTS t_bos_devportal_appmenu (
    fid VARCHAR(36) PRIMARY KEY,
    fappid VARCHAR(36) DEFAULT '',
    fformid VARCHAR(100) DEFAULT '',
    fnumber VARCHAR(100) DEFAULT '',
    fparentid VARCHAR(36) DEFAULT ''
);

CREATE TABLE IF NOT EXISTS t_bos_devportal_appmenu_l (
    fid VARCHAR(36),
    flocaleid VARCHAR(20),
    fname VARCHAR(200),
    PRIMARY KEY (fid, flocaleid)
);

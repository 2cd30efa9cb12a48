-- Gray (trial) license tables: gray features with their licensed time windows, and the feature
-- schemes with the apps and objects they cover. Filled by LicenseGrayConfigHelper from a signed
-- gray control file.
CREATE TABLE IF NOT EXISTS t_lic_grayfeature (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS t_lic_grayfeaturetime (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT,
    fbegindate TIMESTAMP,
    fenddate TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_lic_grayfeatsche (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    ffeatureid BIGINT
);

CREATE TABLE IF NOT EXISTS t_lic_grayfeatsche_l (
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255),
    PRIMARY KEY (fid, flocaleid)
);

CREATE TABLE IF NOT EXISTS t_lic_grayfeatscheapp (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT,
    fappnum VARCHAR(100),
    fcloudnum VARCHAR(100),
    fonsale CHAR(1) DEFAULT '0',
    fblack CHAR(1) DEFAULT '0'
);

CREATE TABLE IF NOT EXISTS t_lic_grayfeatscheobj (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT,
    fappnum VARCHAR(100),
    fentitynum VARCHAR(100),
    fonsale CHAR(1) DEFAULT '0',
    fblack CHAR(1) DEFAULT '0'
);

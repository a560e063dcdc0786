-- GCB422: the mobile banking database (MySQL dialect), the tables and columns the menu classes use.
CREATE TABLE m_mobile_subscriber (
  id INT PRIMARY KEY,
  mobile_no VARCHAR(20) NOT NULL,
  appid INT NOT NULL
);

CREATE TABLE m_mobile_subscriber_card (
  id INT PRIMARY KEY,
  subscriber_id INT NOT NULL REFERENCES m_mobile_subscriber(id),
  card_number VARCHAR(30) NOT NULL,
  alias VARCHAR(40),
  auth_by CHAR(1),
  request_byip VARCHAR(60),
  modified TIMESTAMP
);

-- transfers to mobile wallets, counted by the setting trf.fee.waiver.stop.sql
CREATE TABLE m_wallet_transfer (
  id INT AUTO_INCREMENT PRIMARY KEY,
  mobile_no VARCHAR(20) NOT NULL,
  trx_date DATE NOT NULL,
  token VARCHAR(10) NOT NULL,
  amount DECIMAL(12,2) NOT NULL
);

CREATE SCHEMA MOBILEDB;

-- billers, among them the schools, found by the code the customer types (alias)
CREATE TABLE MOBILEDB.m_b2b_merchants (
  merchant_code VARCHAR(20) PRIMARY KEY,
  alias VARCHAR(40) NOT NULL,
  name VARCHAR(80)
);

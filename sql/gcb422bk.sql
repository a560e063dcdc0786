-- GCB422BK: the card system's database telcodb (SQL Server dialect), the tables and columns the menu classes use.
CREATE TABLE e_cardholder (
  card_num VARCHAR(30) PRIMARY KEY,
  phone VARCHAR(20) NOT NULL,
  card_account VARCHAR(20) NOT NULL,
  default_pin VARCHAR(10),
  change_pin VARCHAR(10),
  card_pin VARCHAR(40),
  firstname VARCHAR(40),
  lastname VARCHAR(40),
  control_id VARCHAR(20)
);

-- students of the schools in GCB422's MOBILEDB.m_b2b_merchants, with the fee due
CREATE TABLE t_subscriber_3d (
  merchant_code VARCHAR(20) NOT NULL,
  SUBSCRIBER_ID VARCHAR(20) NOT NULL,
  FIRSTNAME VARCHAR(40),
  LASTNAME VARCHAR(40),
  AMOUNT DECIMAL(12,2),
  PRIMARY KEY (merchant_code, SUBSCRIBER_ID)
);

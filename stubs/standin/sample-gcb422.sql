-- Sample rows for the stand-in GCB422 database. Kofi and Yaw use the USSD menu; Ama has a row but has not
-- yet created her USSD PIN.
INSERT INTO m_mobile_subscriber (id, mobile_no, appid) VALUES (1, '233241234567', 68), (2, '233201112223', 68), (3, '233551234567', 68);
INSERT INTO m_mobile_subscriber_card (id, subscriber_id, card_number, alias, auth_by, request_byip, modified) VALUES
  (1, 1, '6039550000012345', 'GCB-10*********45', 'V', 'Kofi', NOW()),
  (2, 2, '6039550000067890', 'PENDING', 'N', NULL, NOW()),
  (3, 3, '6039550000099999', 'GCB-10*********99', 'V', 'Yaw', NOW());
INSERT INTO MOBILEDB.m_b2b_merchants (merchant_code, alias, name) VALUES ('SCH0001', 'ACCA', 'Accra Academy'), ('SCH0002', 'WESCO', 'Wesley College');

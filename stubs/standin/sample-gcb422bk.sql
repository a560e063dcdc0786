-- Sample rows for the stand-in GCB422BK (telcodb) database. Card PINs in the E_SECURE encoding:
-- Kofi 4821 (card-keyed), Ama 1357 (card-keyed), Yaw 2468 (plain).
INSERT INTO e_cardholder (card_num, phone, card_account, default_pin, change_pin, card_pin, firstname, lastname, control_id) VALUES
  ('6039550000012345', '233241234567', '1021130012345', '1', '1', 'K9253', 'Kofi', 'Mensah', 'ACTIVE'),
  ('6039550000067890', '233201112223', '1021130067890', '1', '0', 'K1234', 'Ama', 'Owusu', 'ACTIVE'),
  ('6039550000099999', '233551234567', '1021130099999', '1', '1', 'P9135', 'Yaw', 'Boateng', 'ACTIVE');
INSERT INTO t_subscriber_3d (merchant_code, SUBSCRIBER_ID, FIRSTNAME, LASTNAME, AMOUNT) VALUES
  ('SCH0001', 'ST1001', 'Esi', 'Asante', 150.00),
  ('SCH0001', 'ST1002', 'Kwame', 'Addo', 200.00),
  ('SCH0002', 'ST2001', 'Abena', 'Darko', 320.50);

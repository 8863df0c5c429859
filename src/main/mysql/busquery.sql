-- The tools' MySQL databases, users and tables (MariaDB), as the tools' JDBC URLs, users and passwords name them.
-- Loaded by src/main/mysql/start-mariadb.sh; safe to load again.

-- prepareData.BusFareImporter: Taichung bus fares
CREATE DATABASE IF NOT EXISTS transit_bus CHARACTER SET utf8mb4;
CREATE TABLE IF NOT EXISTS transit_bus.tchfare2 (citycode varchar(8), src varchar(128), dstrouteid varchar(64), dststopid varchar(64), dst varchar(128),
	normal varchar(64), easy varchar(64), discount varchar(64), traveltime varchar(32), traintype varchar(64), KEY (dstrouteid)) CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'fare_user'@'localhost' IDENTIFIED BY 'DB_PASSWORD';
CREATE USER IF NOT EXISTS 'fare_user'@'127.0.0.1' IDENTIFIED BY 'DB_PASSWORD';
GRANT ALL ON transit_bus.* TO 'fare_user'@'localhost', 'fare_user'@'127.0.0.1';

-- prepareData.MetroFareImporter: metro fares
CREATE DATABASE IF NOT EXISTS example_bus CHARACTER SET utf8mb4;
CREATE TABLE IF NOT EXISTS example_bus.mrtfare (citycode varchar(8), src varchar(128), dstrouteid varchar(64), dststopid varchar(64), dst varchar(128),
	normal varchar(64), easy varchar(64), discount varchar(64), traintype varchar(64), traveltime varchar(32), KEY (citycode), KEY (dstrouteid)) CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'example_train2'@'localhost' IDENTIFIED BY 'DB_PASSWORD';
CREATE USER IF NOT EXISTS 'example_train2'@'127.0.0.1' IDENTIFIED BY 'DB_PASSWORD';
GRANT ALL ON example_bus.* TO 'example_train2'@'localhost', 'example_train2'@'127.0.0.1';

-- prepareData.RouteFareUpdater: Tainan route fares (into mrtfare, as the code writes)
CREATE DATABASE IF NOT EXISTS busapp_bus CHARACTER SET utf8mb4;
CREATE TABLE IF NOT EXISTS busapp_bus.mrtfare (citycode varchar(8), src varchar(128), dstrouteid varchar(64), dststopid varchar(64), dst varchar(128),
	normal varchar(64), easy varchar(64), discount varchar(64), traintype varchar(64), traveltime varchar(32), KEY (citycode), KEY (dstrouteid)) CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'busapp_train2'@'localhost' IDENTIFIED BY 'CHANGE_ME';
CREATE USER IF NOT EXISTS 'busapp_train2'@'127.0.0.1' IDENTIFIED BY 'CHANGE_ME';
GRANT ALL ON busapp_bus.* TO 'busapp_train2'@'localhost', 'busapp_train2'@'127.0.0.1';

-- prepareData.ScheduleCrawler: Hong Kong wiki pages and schedules (the tool creates the same tables if missing)
CREATE DATABASE IF NOT EXISTS bus_db CHARACTER SET utf8mb4;
CREATE TABLE IF NOT EXISTS bus_db.hkline (lineno varchar(64) NOT NULL DEFAULT '', src longtext, link varchar(256) DEFAULT NULL, PRIMARY KEY (lineno)) ENGINE=InnoDB DEFAULT CHARSET=utf8;
CREATE TABLE IF NOT EXISTS bus_db.hkschedule (lineno varchar(64) NOT NULL DEFAULT '', src longtext, link varchar(256) DEFAULT NULL, PRIMARY KEY (lineno)) ENGINE=InnoDB DEFAULT CHARSET=utf8;
CREATE USER IF NOT EXISTS 'DB_USER'@'localhost' IDENTIFIED BY 'DB_PASSWORD';
CREATE USER IF NOT EXISTS 'DB_USER'@'127.0.0.1' IDENTIFIED BY 'DB_PASSWORD';
GRANT ALL ON bus_db.* TO 'DB_USER'@'localhost', 'DB_USER'@'127.0.0.1';

-- train.TrainDbImporter: India trains (with clearTables=false it writes no rows)
CREATE DATABASE IF NOT EXISTS train_ind CHARACTER SET utf8mb4;
CREATE TABLE IF NOT EXISTS train_ind.timeinfo (trainno varchar(16), date varchar(16), station varchar(16), seq varchar(8), deptime varchar(16), arrtime varchar(16), KEY (trainno)) CHARACTER SET utf8mb4;
CREATE TABLE IF NOT EXISTS train_ind.traininfo (trainno varchar(16), date varchar(16), type varchar(8), dir varchar(8), line varchar(8), carclass varchar(64),
	start varchar(16), `end` varchar(16), note varchar(128), noteend varchar(128), KEY (trainno)) CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'train_user'@'localhost' IDENTIFIED BY '<DB_PASSWORD>';
CREATE USER IF NOT EXISTS 'train_user'@'127.0.0.1' IDENTIFIED BY '<DB_PASSWORD>';
GRANT ALL ON train_ind.* TO 'train_user'@'localhost', 'train_user'@'127.0.0.1';

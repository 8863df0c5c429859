#!/bin/sh
# Starts MariaDB (Debian's mariadb-server) on 127.0.0.1:3306 unless one answers there, then loads the tools' schema
# (busquery.sql beside this file: databases, users, tables). Argument: the data folder (default /var/lib/mysql);
# a new folder is initialised first. The server runs on in the background; its socket and log are in the folder.
set -e
SQL="$(cd "$(dirname "$0")" && pwd)/busquery.sql"
DATA="${1:-/var/lib/mysql}"
if ! mariadb-admin --protocol=tcp -h127.0.0.1 -P3306 --connect-timeout=2 ping >/dev/null 2>&1; then
	mkdir -p "$DATA"
	chown mysql:mysql "$DATA"
	[ -d "$DATA/mysql" ] || mariadb-install-db --user=mysql --datadir="$DATA" >/dev/null
	mariadbd --user=mysql --datadir="$DATA" --socket="$DATA/mysqld.sock" --pid-file="$DATA/mysqld.pid" \
		--port=3306 --bind-address=127.0.0.1 --log-error="$DATA/mysqld.err" >/dev/null 2>&1 &
	n=0
	until mariadb-admin --protocol=tcp -h127.0.0.1 -P3306 --connect-timeout=2 ping >/dev/null 2>&1; do
		n=$((n+1)); [ $n -lt 60 ] || { cat "$DATA/mysqld.err"; exit 1; }; sleep 1
	done
fi
# root logs in by its unix socket: the one in the folder, or the system's
SOCK="$DATA/mysqld.sock"; [ -S "$SOCK" ] || SOCK=/run/mysqld/mysqld.sock
mariadb -uroot -S "$SOCK" < "$SQL"
echo "MariaDB on 127.0.0.1:3306 (data $DATA), schema $SQL loaded"

#!/usr/bin/env bash
# Stand-in for the Oracle database: PostgreSQL 17 (server binaries from Maven Central,
# io.zonky.test.postgres), started on the local port that conf.properties names, with the user and
# schema XMDM, an NVL function, Oracle's implicit number/date to text conversion, and the XMDM
# schema loaded. Safe to run again: a running server is left as it is.
set -euo pipefail
here=$(cd "$(dirname "$0")/.." && pwd)
conf=$here/src/main/resources/de/welritra/xmdm/backend/conf.properties
port=$(sed -n 's#^db.conn=.*://[^:]*:\([0-9]*\)/.*#\1#p' "$conf")
pgver=17.5.0
home=${XMDM_PG_HOME:-/var/tmp/xmdm-pg}
bin=$home/pg/bin

need() { command -v "$1" >/dev/null || { apt-get update -qq && apt-get install -y -qq "$2" >/dev/null; }; }
need psql postgresql-client
need unzip unzip
need xz xz-utils
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
if [ "$(id -u)" = 0 ] && ! id postgres >/dev/null 2>&1; then useradd -r -m -d /var/lib/postgresql postgres; fi

mkdir -p "$home"
if [ ! -x "$bin/postgres" ]; then
    case $(uname -m) in aarch64|arm64) arch=arm64v8 ;; *) arch=amd64 ;; esac
    mvn -q dependency:copy -Dartifact=io.zonky.test.postgres:embedded-postgres-binaries-linux-$arch:$pgver \
        -DoutputDirectory="$home" -Dmdep.stripVersion=true
    (cd "$home" && unzip -o -q embedded-postgres-binaries-linux-$arch.jar '*.txz' && mkdir -p pg && tar -xJf postgres-linux-*.txz -C pg)
fi
[ "$(id -u)" = 0 ] && chown -R postgres "$home"
if [ ! -f "$home/data/PG_VERSION" ]; then
    as_pg "$bin/initdb" -D "$home/data" -U postgres -A trust -E UTF8 --no-locale >/dev/null
fi
if ! as_pg "$bin/pg_ctl" -D "$home/data" status >/dev/null 2>&1; then
    as_pg "$bin/pg_ctl" -D "$home/data" -l "$home/server.log" -w \
        -o "-p $port -k /tmp -c listen_addresses=localhost" start >/dev/null
fi

sql() { PGOPTIONS="-c client_min_messages=warning" psql -q -v ON_ERROR_STOP=1 -h localhost -p "$port" "$@"; }
sql -U postgres -d postgres <<'EOF'
SELECT 'CREATE ROLE xmdm LOGIN PASSWORD ''xmdm''' WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'xmdm')\gexec
SELECT 'CREATE DATABASE xmdm OWNER xmdm' WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = 'xmdm')\gexec
EOF
sql -U postgres -d xmdm <<'EOF'
CREATE SCHEMA IF NOT EXISTS xmdm AUTHORIZATION xmdm;
CREATE OR REPLACE FUNCTION public.nvl(anycompatible, anycompatible) RETURNS anycompatible
    LANGUAGE sql IMMUTABLE AS 'SELECT COALESCE($1, $2)';
SELECT format('CREATE CAST (%s AS text) WITH INOUT AS IMPLICIT', t) FROM unnest(ARRAY['numeric', 'date', 'timestamp']) t
    WHERE NOT EXISTS (SELECT 1 FROM pg_cast WHERE castsource = t::regtype AND casttarget = 'text'::regtype)\gexec
EOF
sql -U xmdm -d xmdm -f "$here/src/main/resources/de/welritra/xmdm/backend/orcl/schema.sql"
echo "database stand-in ready on localhost:$port (database xmdm, user xmdm)"

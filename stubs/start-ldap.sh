#!/usr/bin/env bash
# Starts the stand-in LDAP directory (stubs/ldap/LdapStandIn.java) in the background on the local
# port that ldapServer in conf.properties names, with the users of stubs/ldap/users.txt.
# Safe to run again: a stand-in already listening is left as it is.
set -euo pipefail
here=$(cd "$(dirname "$0")/.." && pwd)
conf=$here/src/main/resources/de/welritra/xmdm/backend/conf.properties
port=$(sed -n 's#^ldapServer=.*://[^:]*:\([0-9]*\).*#\1#p' "$conf")
home=${XMDM_LDAP_HOME:-/var/tmp/xmdm-ldap}
jar=$home/unboundid-ldapsdk.jar
if (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; then echo "LDAP stand-in already on localhost:$port"; exit 0; fi
mkdir -p "$home"
[ -f "$jar" ] || mvn -q dependency:copy -Dartifact=com.unboundid:unboundid-ldapsdk:7.0.6 -DoutputDirectory="$home" -Dmdep.stripVersion=true
nohup java -cp "$jar" "$here/stubs/ldap/LdapStandIn.java" "$port" "$here/stubs/ldap/users.txt" >"$home/ldap.log" 2>&1 &
for _ in $(seq 60); do
    if (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; then echo "LDAP stand-in ready on localhost:$port"; exit 0; fi
    sleep 0.5
done
cat "$home/ldap.log"; exit 1

#!/bin/bash
# Starts the SIP server for the library's tests and example: Kamailio from
# Debian's packages with stubs/kamailio.cfg on udp:127.0.0.1:5060, db_text tables
# in a temporary folder (printed as the last line; bindings in its file
# `location`). Accounts 1001..1004@127.0.0.1, passwords pw1001..pw1004.
# Installs what the build and tests need when missing (with libopus-dev for the
# Opus JNI library). Does nothing more if 127.0.0.1:5060 is already bound.
# Also starts stubs/reflector.py (the public-address reflector) on 127.0.0.3 and
# 127.0.0.4, which this machine reaches from the source address 127.0.0.2 (a
# route stands in for a NAT: the reflector answers with an address that is not
# 127.0.0.1, the one UdpEndpoint rejects as a public address).
# Usage (as root, from the repo root): bash stubs/kamailio.sh [stop]
set -e
cd "$(dirname "$0")"
bound() { ss -Hlun 'sport = :5060' | grep -q '127.0.0.1:5060'; }

if [ "$1" = stop ]; then
  for p in /tmp/kamailio.*/kamailio.pid; do
    [ -f "$p" ] || continue
    pid=$(cat "$p"); kill "$pid" 2>/dev/null || true
    while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
    rm -rf "$(dirname "$p")"
  done
  [ -f reflector.pid ] && kill "$(cat reflector.pid)" 2>/dev/null || true
  rm -f reflector.pid
  exit 0
fi
if ! dpkg -s kamailio kamailio-presence-modules libopus-dev >/dev/null 2>&1; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq && apt-get install -y -qq kamailio kamailio-presence-modules libopus-dev >/dev/null
fi
for r in 127.0.0.3 127.0.0.4; do ip route replace local $r/32 dev lo src 127.0.0.2 table local; done
if ! ss -Hlun 'sport = :44447' | grep -q 127.0.0.3; then
  setsid python3 "$PWD/reflector.py" 127.0.0.3 127.0.0.4 </dev/null >/dev/null 2>&1 &
  echo $! > reflector.pid
fi
if bound; then echo "kamailio: 127.0.0.1:5060 already bound"; 
  for p in /tmp/kamailio.*/kamailio.pid; do [ -f "$p" ] && dirname "$p"; done; exit 0; fi

D=$(mktemp -d /tmp/kamailio.XXXXXX)
cp /usr/share/kamailio/dbtext/kamailio/* "$D"/
for u in 1 2 3 4; do echo "$u:100$u:127.0.0.1:pw100$u:x:x" >> "$D/subscriber"; done
setsid kamailio -DD -E -f "$PWD/kamailio.cfg" -A "DBURL=\"text://$D\"" -Y "$D" -P "$D/kamailio.pid" \
  </dev/null >"$D/kamailio.log" 2>&1 &
for i in $(seq 50); do bound && break; sleep 0.2; done
bound || { cat "$D/kamailio.log"; exit 1; }
echo "kamailio: listening on udp:127.0.0.1:5060, db_text tables in:"
echo "$D"

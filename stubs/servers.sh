#!/usr/bin/env bash
# Starts and stops the servers the app needs on this machine: Debian's prosody (XMPP, config in
# stubs/xmpp) and the stand-ins written in stubs/server (the RPC component localhost.rcp; S3 on port
# 9000 with the Cognito/STS proxy on port 9443).
# Usage: bash stubs/servers.sh start|stop   (data, logs and pids under target/stubs-run)
set -eu
cd "$(dirname "$0")/.."
export WARRIOR_HOST="${WARRIOR_HOST:-127.0.0.1}"
export WARRIOR_RUN_DIR="$PWD/target/stubs-run"
export WARRIOR_RCP_SECRET="${WARRIOR_RCP_SECRET:-rcp-secret}"
cfg="$PWD/stubs/xmpp/prosody.cfg.lua"

stop() {
  for p in rpc s3 prosody; do
    if [ -f "$WARRIOR_RUN_DIR/$p.pid" ]; then
      kill -TERM "$(cat "$WARRIOR_RUN_DIR/$p.pid")" 2>/dev/null || true
      rm -f "$WARRIOR_RUN_DIR/$p.pid"
    fi
  done
}

wait_for() { # file, text: waits up to 20 s for the text in the file
  for _ in $(seq 200); do grep -q "$2" "$1" 2>/dev/null && return 0; sleep 0.1; done
  echo "servers.sh: '$2' not seen in $1" >&2; return 1
}

start() {
  stop
  mkdir -p "$WARRIOR_RUN_DIR/data" "$WARRIOR_RUN_DIR/classes"
  prosodyctl --config "$cfg" register USERNAME_PLACEHOLDER localhost PASSWORD_PLACEHOLDER
  : > "$WARRIOR_RUN_DIR/prosody.log"
  prosody -F --config "$cfg" > /dev/null 2>&1 &
  wait_for "$WARRIOR_RUN_DIR/prosody.log" "Activated service 'component'"
  mvn -B -q -ntp dependency:copy -Dartifact=org.json:json:20240303 -DoutputDirectory="$WARRIOR_RUN_DIR/lib"
  javac -cp "$WARRIOR_RUN_DIR/lib/*" -d "$WARRIOR_RUN_DIR/classes" stubs/server/*.java
  java -cp "$WARRIOR_RUN_DIR/classes:$WARRIOR_RUN_DIR/lib/*" RpcServer "$WARRIOR_HOST" 5347 localhost.rcp "$WARRIOR_RCP_SECRET" \
    "$WARRIOR_RUN_DIR/rpc-data.json" > "$WARRIOR_RUN_DIR/rpc.log" 2>&1 &
  echo $! > "$WARRIOR_RUN_DIR/rpc.pid"
  wait_for "$WARRIOR_RUN_DIR/rpc.log" "authenticated"
  java -cp "$WARRIOR_RUN_DIR/classes:$WARRIOR_RUN_DIR/lib/*" S3Server "$WARRIOR_HOST" 9000 "$WARRIOR_RUN_DIR/s3" \
    9443 stubs/aws/sign-in.p12 changeit > "$WARRIOR_RUN_DIR/s3.log" 2>&1 &
  echo $! > "$WARRIOR_RUN_DIR/s3.pid"
  wait_for "$WARRIOR_RUN_DIR/s3.log" "s3 listening"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac

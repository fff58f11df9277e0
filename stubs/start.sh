#!/usr/bin/env bash
# Starts the local stand-ins of the outside servers in the background, on 127.0.0.1 only, and exits:
#   SuitePay 8091, WhatsApp Cloud API (Graph) 8092, OpenAI 8093 (stubs.py), SMTP 1025 (Debian's aiosmtpd,
#   mail kept as a Maildir in stubs/data/mail). Pids and logs go to stubs/data/<name>.pid|.log.
# Stop them with: kill $(cat stubs/data/*.pid)
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p data/mail/tmp data/mail/new data/mail/cur
PY=/usr/bin/python3
[ -x "$PY" ] || PY=python3
if ! "$PY" -c 'import aiosmtpd' 2>/dev/null; then
  export DEBIAN_FRONTEND=noninteractive
  { apt-get install -y -qq python3-aiosmtpd || { apt-get update -qq && apt-get install -y -qq python3-aiosmtpd; }; } >/dev/null
fi

start() {  # name port command...
  local name=$1 port=$2; shift 2
  if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
    echo "$name: 127.0.0.1:$port already answers (pid file data/$name.pid)"; return
  fi
  nohup "$@" >"data/$name.log" 2>&1 &
  echo $! >"data/$name.pid"
  for _ in $(seq 1 50); do (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.2; done
  (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null || { echo "$name did not start, see stubs/data/$name.log" >&2; exit 1; }
  echo "$name on 127.0.0.1:$port (pid $!)"
}

start suitepay 8091 "$PY" stubs.py suitepay 8091
start graph 8092 "$PY" stubs.py graph 8092
start openai 8093 "$PY" stubs.py openai 8093
start smtp 1025 "$PY" -m aiosmtpd -n -l 127.0.0.1:1025 -c aiosmtpd.handlers.Mailbox data/mail

#!/usr/bin/env bash
# Stand-in for the Windows PostgreSQL bundle (postgresql-17.9-3-windows-x64-binaries.zip) that
# config/EmbeddedPostgresManager unpacks into ~/.feats-suite/postgresql on the shops' PCs; that archive
# is not in this repository. Run as the user who starts the local server (PostgreSQL refuses root):
# puts ~/.feats-suite/postgresql/pgsql/bin/postgres.exe and initdb.exe in place (the manager then skips
# unpacking) as wrappers around Debian's PostgreSQL binaries (package postgresql). The postgres wrapper
# adds -c unix_socket_directories= (no Unix socket on Windows; /var/run/postgresql is not writable here).
set -euo pipefail
PGBIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
BIN="$HOME/.feats-suite/postgresql/pgsql/bin"
mkdir -p "$BIN"
printf '#!/bin/sh\nexec %s/initdb "$@"\n' "$PGBIN" >"$BIN/initdb.exe"
printf '#!/bin/sh\nexec %s/postgres "$@" -c unix_socket_directories=\n' "$PGBIN" >"$BIN/postgres.exe"
chmod 755 "$BIN/initdb.exe" "$BIN/postgres.exe"
echo "$BIN: postgres.exe, initdb.exe -> $PGBIN"

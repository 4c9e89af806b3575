#!/usr/bin/env bash
# Runs the stand-in for the app's backend (stubs/server, package backend; written from the app's
# calls): builds, then serves the API on 127.0.0.1:PORT and the hall socket on PORT+1 (default 8888).
# Console on stdin (help). Give the app the -Dapp.api.url / -Dapp.hall.url it prints.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt >&2
exec java -cp "target/test-classes:$(cat target/test-classpath.txt)" backend.Backend "$@"

#!/usr/bin/env bash
# The start command: builds the app and runs it in Robolectric, driven from standard input (README).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt >&2
exec java -Drobolectric.usePreinstrumentedJars=false -XX:+UnlockDiagnosticVMOptions -XX:-BytecodeVerificationRemote "$@" \
    -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" com.lorrelix.social.xjfad.host.AppHost

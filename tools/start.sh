#!/usr/bin/env bash
# The start command: builds the app and runs it in Robolectric, driven from standard input (README).
# --backend PORT points every host the app names at the backend stand-in (tools/server.sh PORT).
set -euo pipefail
cd "$(dirname "$0")/.."
SETTINGS=()
if [ "${1:-}" = "--backend" ]; then
    url="http://127.0.0.1:$2"
    SETTINGS=("-Dapp.api.url=$url" "-Dapp.hall.url=ws://127.0.0.1:$(($2 + 1))/hall" "-Dapp.time.url=$url/api/sys/ts/"
        "-Dapp.static.url=$url" "-Dapp.convention.url=$url" "-Dapp.media.url=$url" "-Dapp.sensors.url=$url/sa?project=default"
        "-Dapp.im.url=ws://127.0.0.1:$(($2 + 1))/im")
    shift 2
fi
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt >&2
exec java --add-opens java.base/java.io=ALL-UNNAMED -Dhost.data=target/device -Drobolectric.usePreinstrumentedJars=false -XX:+UnlockDiagnosticVMOptions -XX:-BytecodeVerificationRemote "${SETTINGS[@]}" "$@" \
    -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" com.lorrelix.social.xjfad.host.AppHost

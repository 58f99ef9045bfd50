#!/usr/bin/env bash
# ./run.sh test           install what is missing, build, and run the tests
# ./run.sh start [query]  start the app under Robolectric and print the first page it shows;
#                         with a query, the app is started with that search instead
set -euo pipefail
cd "$(dirname "$0")"

install() {
    if [ ! -x /usr/bin/aapt ] || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
        apt-get update -qq
        apt-get install -y -qq aapt android-framework-res
    fi
    if [ ! -x .tools/node_modules/.bin/azurite-queue ]; then
        npm install --silent --no-save --prefix .tools azurite@3.35.0
    fi
}

# Azurite's queue service stands in for the Azure Storage queue that analytics are sent to.
start_azurite() {
    AZURITE_LOG=$(mktemp)
    .tools/node_modules/.bin/azurite-queue --queueHost 127.0.0.1 --queuePort 10001 \
        --inMemoryPersistence --disableTelemetry --silent > "$AZURITE_LOG" 2>&1 &
    AZURITE_PID=$!
    trap 'kill $AZURITE_PID 2>/dev/null || true; rm -f "$AZURITE_LOG"' EXIT
    for _ in $(seq 50); do
        (echo > /dev/tcp/127.0.0.1/10001) 2>/dev/null && return 0
        sleep 0.2
    done
    echo "Azurite did not start:" >&2
    cat "$AZURITE_LOG" >&2
    exit 1
}

case "${1:-}" in
    test)
        install
        start_azurite
        mvn -B -ntp test
        ;;
    start)
        install
        start_azurite
        mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dquery="${2:-}"
        ;;
    *)
        echo "usage: $0 test | start [query]" >&2
        exit 2
        ;;
esac

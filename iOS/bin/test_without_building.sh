#!/bin/bash
# Runs the built test runner on a simulator or device; it connects to Sahi at <host>:<port>.
# Usage: test_without_building.sh <host> <port> "<destination params>" <deviceId> <Simulator|Device>/<xcodeVersion> <testcaseCount>
ROOT="$(cd "$(dirname "$0")/../.." && pwd)"
BUILD_DIR="$ROOT/iOS/build_output/DebugLocation/$5"
XCTESTRUN=$(ls "$BUILD_DIR"/*.xctestrun "$BUILD_DIR"/*/*.xctestrun 2>/dev/null | head -1)
export TEST_RUNNER_SAHI_HOST="$1" TEST_RUNNER_SAHI_PORT="$2" TEST_RUNNER_DEVICE_ID="$4" TEST_RUNNER_TESTCASE_COUNT="$6"
xcodebuild test-without-building -xctestrun "${XCTESTRUN:-$BUILD_DIR/SahiUITestAutomator.xctestrun}" -destination "$3"
RC=$?
[ $RC -ne 0 ] && echo "TEST EXECUTE FAILED" >&2
exit $RC

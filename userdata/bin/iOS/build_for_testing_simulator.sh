#!/bin/bash
# Builds the test runner SahiUITestAutomator-Runner.app for the simulator.
# Usage: build_for_testing_simulator.sh <xcodeVersion>
ROOT="$(cd "$(dirname "$0")/../../.." && pwd)"
xcodebuild build-for-testing -project "$ROOT/iOS/SahiUITestAutomator/SahiUITestAutomator.xcodeproj" \
	-scheme SahiUITestAutomator -sdk iphonesimulator \
	CONFIGURATION_BUILD_DIR="$ROOT/iOS/build_output/DebugLocation/Simulator/$1/Debug-iphonesimulator"

#!/bin/bash
# Builds the test runner SahiUITestAutomator-Runner.app for a device, signed with the given team.
# Usage: build_ios_binaries_for_device.sh <teamId> <xcodeVersion>   (prints "** TEST BUILD SUCCEEDED **" on success)
ROOT="$(cd "$(dirname "$0")/../../.." && pwd)"
xcodebuild build-for-testing -project "$ROOT/iOS/SahiUITestAutomator/SahiUITestAutomator.xcodeproj" \
	-scheme SahiUITestAutomator -sdk iphoneos DEVELOPMENT_TEAM="$1" \
	CONFIGURATION_BUILD_DIR="$ROOT/iOS/build_output/DebugLocation/Device/$2/Debug-iphoneos"

#!/bin/bash
# Deletes Xcode's derived data of the SahiUITestAutomator project.
rm -rf "$HOME"/Library/Developer/Xcode/DerivedData/SahiUITestAutomator-*

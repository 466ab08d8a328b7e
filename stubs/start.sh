#!/bin/sh
# Starts the plug-in in its host stand-in, stubs/host/com/baidu/doctorplugin/Host.java, under
# Robolectric, with the stand-in servers that the build's settings name. Arguments: see README.md.
cd "$(dirname "$0")/.." && exec mvn -q test -Dtest=Host -Dsurefire.failIfNoSpecifiedTests=false -Dhost.args="$*"

#!/usr/bin/env bash
# Starts a program of this project with the stand-ins of stubs/: bash stubs/run.sh MAIN [LINK=FILE ...] [ARGS ...]
# Each LINK=FILE plays a device (DeviceStandIn.java) from the line file FILE on the pseudo-terminal LINK:
# /dev/ttyUSB<N> for a serial port, hid for the USB HID device (libhidapi-jni.so). The devices speak
# JSON packets when ARGS hold json. MAIN is Controller or com.codeminders.hidapi.USBHIDdev.
set -e
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=runtime
make -s -C stubs
export CLASSPATH=target/classes:$(cat target/cp.txt) HID_DEVICE_TTY=/tmp/hid-device
main=$1
shift
[[ " $* " == *" json "* ]] && mode=json
while [[ $1 == *=* ]]; do
	link=${1%%=*}
	[ "$link" = hid ] && link=$HID_DEVICE_TTY
	socat pty,raw,echo=0,link=$link EXEC:"java stubs/DeviceStandIn.java ${1#*=} $mode" &
	shift
done
trap 'kill $(jobs -p) 2>/dev/null' EXIT
sleep 3
java -Djava.library.path=stubs "$main" "$@"

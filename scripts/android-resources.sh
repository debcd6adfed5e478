#!/usr/bin/env bash
# Unpacks the Android aars that Maven copied to target/aars (their classes into target/classes)
# and runs Debian's aapt over the app's and the aars' resources: R into
# target/generated-sources/r, the resource apk into target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/classes target/generated-sources/r target/aar-unpacked
res_args=()
packages=()
for aar in target/aars/*.aar; do
	name=$(basename "$aar" .aar)
	dir=target/aar-unpacked/$name
	rm -rf "$dir"
	unzip -q -o "$aar" -d "$dir"
	if [ -f "$dir/classes.jar" ]; then
		unzip -q -o "$dir/classes.jar" -d target/classes
	fi
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res_args+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
assets=()
if [ -d src/main/assets ]; then
	assets=(-A src/main/assets)
fi
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J target/generated-sources/r --extra-packages "$extra" -F target/resources.ap_

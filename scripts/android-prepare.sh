#!/usr/bin/env bash
# Build step run by pom.xml (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class paths, makes R.java and the resource apk with Debian's aapt,
# writes Robolectric's test_config.properties, and makes the stub server's certificate and trust store.
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 folder of AARs, $2 folder for their classes
	mkdir -p "$2"
	for aar in "$1"/*.aar; do
		[ -e "$aar" ] || continue
		dir="$target/aar-unpacked/$(basename "$aar" .aar)"
		if [ ! -d "$dir" ]; then
			mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
		fi
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			[ -e "$jar" ] || continue
			# Bugly's prebuilt R classes would clash with the merged ones
			case "$jar" in */r-classes.jar) continue ;; esac
			(cd "$2" && jar xf "$jar")
		done
		rm -rf "$2/META-INF"
	done
}

unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"

res_args=()
packages=()
for aar in "$target"/aars/main/*.aar; do
	dir="$target/aar-unpacked/$(basename "$aar" .aar)"
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res_args+=(-S "$dir/res")
	fi
	pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
	[ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
	-M "$base/src/main/AndroidManifest.xml" \
	-S "$base/src/main/res" "${res_args[@]}" \
	-A "$base/src/main/assets" \
	-I "$framework" \
	-J "$target/generated-sources/r" \
	--extra-packages "$extra" \
	-F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.pellavo.mobile
EOF

# the stub server's self-signed certificate, for every host name in stubs/hosts
certs="$target/stub-certs"
if [ ! -f "$certs/truststore.jks" ]; then
	mkdir -p "$certs"
	san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' "$base/stubs/hosts")
	keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stub server" \
		-ext "san=$san" -keystore "$certs/keystore.jks" -storepass changeit -keypass changeit -noprompt
	keytool -exportcert -alias stub -keystore "$certs/keystore.jks" -storepass changeit -file "$certs/stub.cer"
	keytool -importcert -alias stub -file "$certs/stub.cer" -keystore "$certs/truststore.jks" \
		-storepass changeit -noprompt
fi

#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that
# copy-dependencies left in target/aars, puts their classes on the class path (target/classes),
# links the app's resources with theirs through Debian's aapt (R.java and target/resources.ap_),
# then makes the stand-in server's certificate, trust store and hosts file (target/stand-in).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r
res=()
pkgs=()
for a in $T/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
    done
    if [ -d "$d/res" ]; then
        # aapt v1 does not know the <id name="x"/> shorthand.
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I $FW -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_

S=$T/stand-in
if [ ! -f $S/truststore.jks ]; then
    mkdir -p $S
    keytool -genkeypair -keystore $S/server.jks -storepass changeit -keypass changeit -alias station \
        -keyalg RSA -keysize 2048 -dname CN=data.newsapp.example -ext SAN=dns:data.newsapp.example -validity 3650
    keytool -exportcert -keystore $S/server.jks -storepass changeit -alias station -file $S/station.cer
    keytool -importcert -noprompt -keystore $S/truststore.jks -storepass changeit -alias station -file $S/station.cer
fi
# The code's host names point at this machine, where the stand-in server listens.
echo "127.0.0.1 data.newsapp.example weather.newsapp.example media.example" > $S/hosts

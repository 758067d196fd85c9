#!/bin/sh
# Unpacks the AARs that Maven copied (target/aar, target/test-aar): their classes go on the class
# path, their res/ into aapt, which makes R for the app, each AAR package and the SDK package,
# and the resource table Robolectric reads (target/resources.ap_).
set -e
framework=$1
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/unpacked
res="" pkgs="com.zebra.scannercontrol"
for kind in aar test-aar; do
  [ "$kind" = aar ] && out=$t/classes || out=$t/test-classes
  for a in $t/$kind/*.aar; do
    [ -f "$a" ] || continue
    d=$t/unpacked/$(basename "$a" .aar)
    mkdir -p "$d" && (cd "$d" && jar xf "$OLDPWD/$a")
    [ -f "$d/classes.jar" ] && (cd $out && jar xf "$OLDPWD/$d/classes.jar")
    if [ "$kind" = aar ] && [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
      res="$res -S $d/res"
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      pkgs="$pkgs:$p"
    fi
  done
done
rm -rf $t/classes/META-INF $t/test-classes/META-INF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I "$framework" -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$pkgs"

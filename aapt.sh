#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes in target/classes,
# and lets Debian's aapt make R and the binary resources (target/resources.ap_) from src/main/res and theirs.
set -e
mkdir -p target/classes target/generated-sources/r
res=(); pkgs=()
for a in target/aar/*.aar; do
  d=${a%.aar}; mkdir -p $d; (cd $d && jar xf ../$(basename $a))
  [ -f $d/classes.jar ] && (cd target/classes && jar xf ../../$d/classes.jar)
  [ -d $d/res ] && res+=(-S $d/res)
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res ${res[@]} \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  -F target/resources.ap_ --extra-packages $(IFS=:; echo "${pkgs[*]}")

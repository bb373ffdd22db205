#!/bin/bash
# Run by Maven in generate-sources (see pom.xml): unpacks the AARs that
# dependency:copy-dependencies put in target/aar/<scope>/, puts their classes on the
# class path, runs aapt once (R.java and target/resources.ap_) and copies OpenCV's
# native library for this machine to target/native/libopencv_java3.so.
# $1: the org.openpnp:opencv jar.
set -e
B=$PWD/target; RES=(); PKGS=()
for aar in "$B"/aar/*/*.aar; do
  if [ ! -e "$aar" ]; then continue; fi
  scope=$(basename "$(dirname "$aar")"); d=$B/aar-x/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then mkdir -p "$d"; (cd "$d" && jar xf "$aar"); fi
  out=$B/classes; if [ "$scope" = test ]; then out=$B/test-classes; fi
  mkdir -p "$out"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -e "$j" ]; then (cd "$out" && jar xf "$j"); fi
  done
  rm -rf "$out/META-INF"
  if [ "$scope" != test ]; then
    if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
    PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
  fi
done
mkdir -p "$B/generated-sources/r"
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${RES[@]}" \
  -A src/main/assets ${EXTRA:+--extra-packages "$EXTRA"} -J "$B/generated-sources/r" -F "$B/resources.ap_"
case $(uname -m) in aarch64|arm64) arch=ARMv8 ;; *) arch=x86_64 ;; esac
mkdir -p "$B/native"
(cd "$B/native" && jar xf "$1" "nu/pattern/opencv/linux/$arch/libopencv_java490.so" &&
  mv "nu/pattern/opencv/linux/$arch/libopencv_java490.so" libopencv_java3.so && rm -rf nu)

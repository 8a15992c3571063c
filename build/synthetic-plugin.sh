#!/usr/bin/env bash
# Adds build/SyntheticViewsRegistrar to the relocated kotlin-android-extensions jar and registers it.
set -euo pipefail
tools=target/tools
out=$tools/registrar
rm -rf "$out" && mkdir -p "$out/META-INF/services"
javac -nowarn -d "$out" -cp "$tools/kotlin-compiler.jar:$tools/android-extensions.jar" build/SyntheticViewsRegistrar.java
echo build.support.SyntheticViewsRegistrar > "$out/META-INF/services/org.jetbrains.kotlin.compiler.plugin.ComponentRegistrar"
(cd "$out" && jar uf ../android-extensions.jar build META-INF)

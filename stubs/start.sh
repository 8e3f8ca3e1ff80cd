#!/usr/bin/env bash
# Builds ChatTranslator, starts the translation stand-in (LibreTranslate and Ollama on 127.0.0.1:5000,
# Google on 127.0.0.1:443) and the stand-in server with the plug-in in run/, console on this terminal.
# Options: --folia (Folia mode), --luckperms and --essentials (load those stand-in plug-ins).
set -e
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
top=$PWD
plugins=("$top/target/ChatTranslator.jar") mode=()
for option in "$@"; do
    case $option in
        --folia) mode=(--folia) ;;
        --luckperms) plugins+=("$top/stubs/plugins/LuckPerms") ;;
        --essentials) plugins+=("$top/stubs/plugins/Essentials") ;;
        *) echo "unknown option $option" >&2; exit 2 ;;
    esac
done
classpath="$top/target/classes:$(cat target/classpath.txt)"
config=run/plugins/ChatTranslator/config.yml
mkdir -p run/plugins/ChatTranslator
[ -f $config ] || cp src/main/resources/config.yml $config
sed -i -e 's|^libre-translate-url:.*|libre-translate-url: http://127.0.0.1:5000|' \
       -e 's|^ollama-url:.*|ollama-url: http://127.0.0.1:5000/api/generate|' $config
java -cp "$classpath" standin.TranslationStandIn 5000 target/google.p12 &
trap "kill $! 2>/dev/null" EXIT
for i in $(seq 100); do [ -f target/google.p12 ] && (echo > /dev/tcp/127.0.0.1/5000) 2>/dev/null && break; sleep 0.1; done
cd run
NO_GCE_CHECK=true java -Djdk.net.hosts.file="$top/stubs/hosts" -Djavax.net.ssl.trustStore="$top/target/google.p12" \
    -Djavax.net.ssl.trustStorePassword=changeit -cp "$classpath" standin.StandInServer "${mode[@]}" "${plugins[@]}"

// Stand-in for the app's analysis backend (the real one can't be had here). Speaks the app's
// WebSocket protocol: takes {"type":"turn",speaker,text} and {"type":"reset"}, and answers each
// turn with a tactical_update computed from the phrase by keyword rules.
// Start: npm install && node server.js [port]   (listens on 127.0.0.1, port 8765 by default)
const { WebSocketServer } = require('ws');

const RULES = [
  { category: 'OBJECION_PRECIO', author: 'VALLEJO', words: ['caro', 'precio', 'costoso', 'presupuesto', 'descuento', 'plata', 'dinero'],
    cue: 'Objeción de precio', script: (p) => `Entiendo que "${p}". Veamos cuánto le cuesta no resolverlo.`, whisper: (w) => `Dijo ${w}: habla del valor` },
  { category: 'MIEDO_INSEGURIDAD', author: 'KLARIC', words: ['miedo', 'riesgo', 'seguro', 'garantía', 'confiar', 'duda', 'preocupa'],
    cue: 'Miedo o inseguridad', script: (p) => `Es normal sentir eso: "${p}". Le muestro cómo otros clientes lo resolvieron.`, whisper: (w) => `Dijo ${w}: da seguridad` },
  { category: 'CIERRE_OPORTUNIDAD', author: 'ROSALES', words: ['comprar', 'firmar', 'empezamos', 'contratar', 'me interesa', 'lo quiero'],
    cue: 'Oportunidad de cierre', script: (p) => `Perfecto: "${p}". ¿Lo dejamos listo hoy mismo?`, whisper: (w) => `Dijo ${w}: cierra ahora` },
];

/** Classifies one turn; session holds the categories already seen since the last reset. */
function analyse(turn, session) {
  const text = String(turn.text || '').trim();
  const lower = text.toLowerCase();
  const rule = turn.speaker === 'CLIENTE' && RULES.find((r) => r.words.some((w) => lower.includes(w)));
  if (!rule) return { trigger: false, category: null, author_ref: null, cue: null, script: null, whisper_audio: null, error: null };
  const word = rule.words.find((w) => lower.includes(w));
  if (new RegExp(`\\bno (es |está |me |tengo |hay )?(muy )?${word}`).test(lower)) {
    return { trigger: true, category: 'FALSO_POSITIVO', author_ref: 'CONSULTIVA_LATAM', cue: `Falsa alarma: "${word}" va negado`,
      script: `"${text}" no es una objeción: sigue escuchando.`, whisper_audio: 'Sigue escuchando', error: null };
  }
  const again = session.has(rule.category);
  session.add(rule.category);
  return { trigger: true, category: rule.category, author_ref: rule.author, cue: `${rule.cue}: "${word}"${again ? ' (otra vez)' : ''}`,
    script: rule.script(text), whisper_audio: rule.whisper(word), error: null };
}

const port = Number(process.argv[2] || process.env.PORT || 8765);
const server = new WebSocketServer({ host: '127.0.0.1', port });
server.on('connection', (socket) => {
  const session = new Set();
  socket.on('message', (raw) => {
    const started = process.hrtime.bigint();
    let message;
    try { message = JSON.parse(raw); } catch { message = null; }
    if (message && message.type === 'reset') { session.clear(); return; }
    const ok = !!message && message.type === 'turn';
    const data = ok ? analyse(message, session) : { trigger: false, error: 'mensaje no reconocido' };
    const latencyMs = Number((process.hrtime.bigint() - started) / 1000000n);
    socket.send(JSON.stringify({ type: 'tactical_update', data, latencyMs, success: ok }));
  });
});
server.on('listening', () => console.log(`Backend stand-in on ws://127.0.0.1:${port}`));

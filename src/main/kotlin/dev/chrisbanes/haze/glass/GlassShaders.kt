package dev.chrisbanes.haze.glass

/**
 * SkSL sources of the glass passes. Every pass works on a field of up to four rounded rects in
 * layer pixels, joined by a smooth union; a single glass shape is a field of one.
 */
internal object GlassShaders {
  /** Uniforms and functions shared by the passes: the field, its distance and its gradient. */
  private const val FIELD = """
uniform float4 rects[4];
uniform float4 radii[4];
uniform float smoothing[4];
uniform float count;

float sdRoundRect(float2 p, float4 r, float4 rad) {
  float2 c = (r.xy + r.zw) * 0.5;
  float2 h = (r.zw - r.xy) * 0.5;
  float2 q = p - c;
  float k = q.x < 0.0 ? (q.y < 0.0 ? rad.x : rad.w) : (q.y < 0.0 ? rad.y : rad.z);
  float2 d = abs(q) - h + k;
  return min(max(d.x, d.y), 0.0) + length(max(d, 0.0)) - k;
}

float smin(float a, float b, float k) {
  if (k <= 0.0) return min(a, b);
  float h = clamp(0.5 + 0.5 * (b - a) / k, 0.0, 1.0);
  return mix(b, a, h) - k * h * (1.0 - h);
}

float field(float2 p) {
  float d = sdRoundRect(p, rects[0], radii[0]);
  for (int i = 1; i < 4; i++) {
    if (float(i) < count) d = smin(d, sdRoundRect(p, rects[i], radii[i]), smoothing[i]);
  }
  return d;
}

float2 fieldNormal(float2 p) {
  float e = 1.0;
  float2 g = float2(field(p + float2(e, 0.0)) - field(p - float2(e, 0.0)),
                    field(p + float2(0.0, e)) - field(p - float2(0.0, e)));
  float l = length(g);
  return l > 0.0001 ? g / l : float2(0.0);
}

// Per-member weights that sum to one, from each member's own distance.
float memberWeight(float2 p, int i) {
  if (float(i) >= count) return 0.0;
  float total = 0.0;
  float mine = 0.0;
  for (int j = 0; j < 4; j++) {
    if (float(j) < count) {
      float w = 1.0 / (1.0 + exp(clamp(sdRoundRect(p, rects[j], radii[j]) * 0.25, -30.0, 30.0)));
      total += w;
      if (j == i) mine = w;
    }
  }
  return total > 0.0 ? mine / total : 0.0;
}
"""

  /** The interaction optics: a refraction multiplier and white-point shift around a point. */
  private const val INTERACTION = """
uniform float2 interactionPosition;
uniform float interactionRadius;
uniform float interactionRefraction;
uniform float interactionWhitePoint;

float interactionFalloff(float2 p) {
  if (interactionRadius <= 0.0) return 0.0;
  float t = clamp(1.0 - length(p - interactionPosition) / interactionRadius, 0.0, 1.0);
  return t * t * (3.0 - 2.0 * t);
}
"""

  /** Refraction, chromatic aberration, tone, tint, specular light, fresnel and edge shadow. */
  val optical: String = FIELD + INTERACTION + """
uniform shader content;
uniform float refractionStrength;
uniform float refractionHeight;
uniform float refractionScale;
uniform float foldStrength;
uniform float edgeWidth;
uniform float circleProfile;
uniform float chromatic;
uniform float simpleChromatic;
uniform float4 tints[4];
uniform float contrast;
uniform float whitePoint;
uniform float chroma;
uniform float ambient;
uniform float2 lightPosition;
uniform float specular;
uniform float specularExponent;
uniform float fresnelExponent;
uniform float4 edgeShadow;
uniform float edgeSoftness;
uniform float normalBlend;

float bend(float t) {
  float u = 1.0 - t;
  return circleProfile > 0.5 ? 1.0 - sqrt(max(0.0, 1.0 - u * u)) : u * u * u;
}

half4 main(float2 p) {
  float d = field(p);
  float soft = max(edgeSoftness, 0.5);
  float coverage = clamp(0.5 - d / soft, 0.0, 1.0);
  if (coverage <= 0.0) return half4(0.0);
  float inside = max(-d, 0.0);
  float2 n = fieldNormal(p);
  float t = clamp(inside / max(refractionHeight, 1.0), 0.0, 1.0);
  float amount = bend(t);
  if (edgeWidth >= 0.0) amount = inside < edgeWidth ? bend(clamp(inside / max(edgeWidth, 1.0), 0.0, 1.0)) : 0.0;
  amount *= 1.0 + foldStrength * sin(t * 3.14159265);
  float lens = interactionFalloff(p);
  amount *= mix(1.0, interactionRefraction, lens);
  // Blends the silhouette's normal with the content's own gradient.
  float2 dir = n;
  if (normalBlend > 0.0) {
    float lx = dot(content.eval(p + float2(2.0, 0.0)).rgb - content.eval(p - float2(2.0, 0.0)).rgb, half3(0.333));
    float ly = dot(content.eval(p + float2(0.0, 2.0)).rgb - content.eval(p - float2(0.0, 2.0)).rgb, half3(0.333));
    float2 g = float2(lx, ly);
    if (length(g) > 0.0001) dir = normalize(mix(n, normalize(g), normalBlend * 0.5));
  }
  float2 offset = -dir * refractionStrength * refractionScale * amount;
  half4 color;
  if (chromatic > 0.0) {
    float spread = chromatic * amount;
    if (simpleChromatic > 0.5) {
      color = content.eval(p + offset);
      color.r = content.eval(p + offset * (1.0 + spread)).r;
      color.b = content.eval(p + offset * (1.0 - spread)).b;
    } else {
      color = content.eval(p + offset * (1.0 + spread * 0.5));
      color.g = content.eval(p + offset).g;
      color.b = content.eval(p + offset * (1.0 - spread * 0.5)).b;
    }
  } else {
    color = content.eval(p + offset);
  }
  half3 rgb = color.a > 0.0 ? color.rgb / color.a : half3(0.0);
  float luma = dot(rgb, half3(0.2126, 0.7152, 0.0722));
  rgb = mix(half3(luma), rgb, chroma);
  rgb = (rgb - 0.5) * (1.0 + contrast) + 0.5;
  float white = whitePoint + interactionWhitePoint * lens;
  rgb = white >= 0.0 ? mix(rgb, half3(1.0), white * 0.35) : rgb * (1.0 + white * 0.5);
  half4 tint = half4(0.0);
  for (int i = 0; i < 4; i++) tint += half4(tints[i]) * memberWeight(p, i);
  rgb = mix(rgb, tint.rgb, tint.a);
  float edge = 1.0 - t;
  float2 toLight = lightPosition - p;
  float facing = length(toLight) > 0.0001 ? max(dot(n, normalize(toLight)), 0.0) : 0.0;
  float rim = clamp(1.0 - inside / max(soft * 4.0, 1.0), 0.0, 1.0);
  rgb += specular * pow(facing, max(specularExponent * 0.25, 1.0)) * rim;
  rgb += ambient * pow(edge, max(fresnelExponent, 0.01)) * 0.5;
  rgb = mix(rgb, edgeShadow.rgb, edgeShadow.a * clamp(1.0 - inside / max(soft * 3.0, 1.0), 0.0, 1.0) * (1.0 - facing));
  rgb = clamp(rgb, 0.0, 1.0);
  float a = coverage * max(color.a, tint.a);
  return half4(rgb * a, a);
}
"""

  /**
   * Refraction detail: the sharp input's fine structure along the refracting edge, added over the
   * optical pass; with [coverage] set, the field's outside, which erases what spilled out of it.
   */
  fun refractionDetail(coverage: Boolean): String = FIELD + INTERACTION + """
uniform shader content;
uniform float intensity;
uniform float refractionHeight;
uniform float edgeSoftness;
""" + if (coverage) {
    """
half4 main(float2 p) {
  float outside = clamp(0.5 + field(p) / max(edgeSoftness, 0.5), 0.0, 1.0);
  return half4(outside);
}
"""
  } else {
    """
half4 main(float2 p) {
  float d = field(p);
  if (d > 0.0) return half4(0.0);
  float edge = clamp(1.0 - (-d) / max(refractionHeight, 1.0), 0.0, 1.0);
  half3 c = content.eval(p).rgb;
  half3 blurred = (content.eval(p + float2(1.5, 0.0)).rgb + content.eval(p - float2(1.5, 0.0)).rgb +
    content.eval(p + float2(0.0, 1.5)).rgb + content.eval(p - float2(0.0, 1.5)).rgb) * 0.25;
  half3 detail = max(c - blurred, 0.0);
  float gain = intensity * edge * edge * mix(1.0, interactionRefraction, interactionFalloff(p));
  return half4(detail * gain, 0.0);
}
"""
  }

  /** An additive light of the interaction, inside the field; the filtered content is unused. */
  val lighting: String = FIELD + """
uniform shader content;
uniform float2 lightCenter;
uniform float lightRadius;
uniform float lightIntensity;
uniform float edgeSoftness;

half4 main(float2 p) {
  float coverage = clamp(0.5 - field(p) / max(edgeSoftness, 0.5), 0.0, 1.0);
  if (lightRadius <= 0.0 || coverage <= 0.0) return half4(0.0);
  float t = clamp(1.0 - length(p - lightCenter) / lightRadius, 0.0, 1.0);
  float v = lightIntensity * t * t * coverage;
  return half4(v, v, v, 0.0);
}
"""

  /** A blend of the sharp and blurred input by a linear gradient of blur intensity. */
  val progressiveBlur: String = """
uniform shader sharp;
uniform shader blurred;
uniform float2 gradientStart;
uniform float2 gradientEnd;
uniform float startIntensity;
uniform float endIntensity;

half4 main(float2 p) {
  float2 axis = gradientEnd - gradientStart;
  float t = clamp(dot(p - gradientStart, axis) / max(dot(axis, axis), 0.0001), 0.0, 1.0);
  return mix(sharp.eval(p), blurred.eval(p), mix(startIntensity, endIntensity, t));
}
"""

  /**
   * The rim: a thin highlight along the edge, strongest where the edge faces the light, over an
   * inner edge shadow. [merged] draws a field of up to four members; otherwise one shape.
   */
  fun buildRim(merged: Boolean): String = FIELD.replace("uniform float count;", if (merged) "uniform float count;" else "const float count = 1.0;") + """
uniform float2 lightPosition;
uniform float specular;
uniform float4 edgeShadow;
uniform float edgeSoftness;

half4 main(float2 p) {
  float d = field(p);
  float soft = max(edgeSoftness, 0.5);
  float band = clamp(1.0 - abs(d + soft) / soft, 0.0, 1.0);
  if (band <= 0.0) return half4(0.0);
  float2 n = fieldNormal(p);
  float2 toLight = lightPosition - p;
  float facing = length(toLight) > 0.0001 ? dot(n, normalize(toLight)) : 0.0;
  float light = specular * max(facing, 0.0) * band;
  float shade = edgeShadow.a * max(-facing, 0.0) * band;
  float a = clamp(light + shade, 0.0, 1.0);
  half3 rgb = (half3(1.0) * light + edgeShadow.rgb * shade) / max(light + shade, 0.0001);
  return half4(rgb * a, a);
}
"""

  /** Each member's background colour over its part of the merged field. */
  fun buildMergedBackground(): String = FIELD + """
uniform float4 backgrounds[4];
uniform float edgeSoftness;

half4 main(float2 p) {
  float coverage = clamp(0.5 - field(p) / max(edgeSoftness, 0.5), 0.0, 1.0);
  half4 c = half4(0.0);
  for (int i = 0; i < 4; i++) c += half4(backgrounds[i]) * memberWeight(p, i);
  return half4(c.rgb * c.a, c.a) * coverage;
}
"""
}

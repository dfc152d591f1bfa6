/* Stand-in for the MSA device-id SDK's native library, which SplashActivity loads; it holds no code. */
